package com.draratro.huey.dlna;

/**
 * Holds UPnP device metadata
 */
/*
 * free() drops all references except bTinyMode, device_state and device_error_code.
 * */
class DeviceMetadata
{	
	/**
	 * All strings start empty and bTinyMode starts true. presentation_url is not set here and
	 * stays null until setPresentationUrl is called.
	 */
	DeviceMetadata()
	{
		location           = new String("");		// device info page address
		host               = new String("");		// IP address
		mac_address        = new String("");		// MAC address
		device_type        = new String("");		// device type
		service_type       = new String("");		// CDS/CM Service type : root element
		friendly_name      = new String("");		// Friendly Name
		manufacturer       = new String("");		// Manufacturer
		manufacturer_url   = new String("");		// Manufacturer URL
		model_description  = new String("");		// Model description
		model_name         = new String("");		// Model_name
		model_number       = new String("");		// Model number
		model_url          = new String("");		// Model URL
		serial_number      = new String("");		// Serial number
		udn                = new String("");		// UDN uuid
		upc                = new String("");		// UPC number
		x_dlnadoc          = new String("");		// x_dlnadoc 
		x_dlnacap          = new String("");		// x_dlnacap
		iconList		   = new IconList();		// list of Icons
		x_av_physical_unit_info  = new String("");	// device physical info
		x_av_server_info	     = new String("");	// device server info
		standard_cds	   = new String("");		// standard CDS version
		video_root		   = new String("");		// video root
		music_root		   = new String("");		// music root
		photo_root		   = new String("");		// picture root
		max_bgmcount	   = new String("");		// count for background
		standard_dmr	   = new String("");		// standard DMR version
		device_state	   = 0;
		device_error_code  = 0;
		bTinyMode = true;
	}
	
	/**
	 * A copy always has bTinyMode false, whatever the source holds. presentation_url is not copied
	 * and stays null. If any copied string of dm is null, new String throws NullPointerException.
	 * This happens after dm.free() or after a setter stored null.
	 */
	DeviceMetadata(DeviceMetadata dm)
	{
		location           = new String(dm.getLocation());          // device info page address
		host               = new String(dm.getHost());              // IP address
		mac_address        = new String(dm.getMacAddress());		// MAC address
		device_type        = new String(dm.getDeviceType());        // device type
		service_type       = new String(dm.getServiceType());       // CDS/CM Service type : root element
		friendly_name      = new String(dm.getFriendlyName());      // Friendly Name
		manufacturer       = new String(dm.getManufacturer());      // Manufacturer
		manufacturer_url   = new String(dm.getManufacturerUrl());   // Manufacturer URL
		model_description  = new String(dm.getModelDescription());  // Model description
		model_name         = new String(dm.getModelName());         // Model_name
		model_number       = new String(dm.getModelNumber());       // Model number
		model_url          = new String(dm.getModelUrl());          // Model URL
		serial_number      = new String(dm.getSerialNumber());      // Serial number
		udn                = new String(dm.getUdn());               // UDN uuid
		upc                = new String(dm.getUpc());               // UPC number
		x_dlnadoc          = new String(dm.getXDlnaDoc());          // x_dlnadoc 
		x_dlnacap          = new String(dm.getXDlnaCap());          // x_dlnacap
		// The copy gets its own IconList object, built by IconList's copy constructor from dm's
		// list.
		iconList		   = new IconList(dm.getIconList());        // list of Icons
		x_av_physical_unit_info  = new String(dm.getXAvPhysicalUnitInfo());		// device physical info
        x_av_server_info         = new String(dm.getXAvServerInfo());           // device server info
	    standard_cds	   = new String(dm.getStandardCds());		// standard CDS version
		video_root		   = new String(dm.getVideoRoot());     	// video root
		music_root		   = new String(dm.getMusicRoot());     	// music root
		photo_root		   = new String(dm.getPhotoRoot());     	// picture root
		max_bgmcount	   = new String(dm.getMaxBgmCount());		// count for background
	  	standard_dmr	   = new String(dm.getStandardDmr());		// standard DMR version
	  	device_state	   = dm.getDeviceState();
	  	device_error_code  = dm.getDeviceErrorCode();
		bTinyMode = false;
	}
	
	/**
	 * After free(), every string getter except getPresentationUrl returns null and getIconList
	 * returns null. Copying a freed object with the copy constructor throws. presentation_url is
	 * left as it was, along with the flag and the two ints.
	 */
	void free()
	{
		// free resources
		location           = null;          // device info page address
		host               = null;          // IP address
		mac_address        = null;			// MAC address
		device_type        = null;          // device type
		service_type       = null;          // CDS/CM Service type : root element
		friendly_name      = null;          // Friendly Name
		manufacturer       = null;          // Manufacturer
		manufacturer_url   = null;          // Manufacturer URL
		model_description  = null;          // Model description
		model_name         = null;          // Model_name
		model_number       = null;          // Model number
		model_url          = null;          // Model URL
		serial_number      = null;          // Serial number
		udn                = null;          // UDN uuid
		upc                = null;          // UPC number
		x_dlnadoc          = null;          // x_dlnadoc 
		x_dlnacap          = null;          // x_dlnacap
		// The list is freed before the reference is dropped. The null check lets free() run twice,
		// or after setIconList(null).
		if (iconList != null)
			iconList.free();     			// list of Icons
		iconList = null;
		x_av_physical_unit_info  = null;	// device physical info
        x_av_server_info         = null;    // device server info
	    standard_cds	   = null;			// standard CDS version
		video_root		   = null;     		// video root
		music_root		   = null;     		// music root
		photo_root		   = null;     		// picture root
		max_bgmcount	   = null;			// count for background
	  	standard_dmr	   = null;			// standard DMR version
	}

	/**
	 * Setters store the given reference as is, with no copy and no null check. A stored null makes
	 * the copy constructor throw.
	 */
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location;}
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getMacAddress() { return mac_address; }
	public void setMacAddress(String mac_address) { this.mac_address = mac_address; }
	public String getDeviceType() { return device_type; }
	public void setDeviceType(String device_type) { this.device_type = device_type; }
	public String getServiceType() { return service_type; }
	public void setServiceType(String service_type) { this.service_type = service_type; }
	public void setFriendlyName(String friendly_name) { this.friendly_name = friendly_name; }						// Friendly Name
	public String getFriendlyName() { return this.friendly_name; }						// Friendly Name
	/**
	 * presentation_url is only ever set through setPresentationUrl. Neither constructor nor free()
	 * touches it.
	 */
	public String getPresentationUrl() { return this.presentation_url; }				// Presentation Url
	public void setPresentationUrl(String presentation_url) { this.presentation_url = presentation_url; }			// Presentation Url
	public String getManufacturer() { return this.manufacturer; } 
	public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
	public String getManufacturerUrl() { return this.manufacturer_url; }
	public void setManufacturerUrl(String manufacturer_url) { this.manufacturer_url = manufacturer_url; }
	public String getModelDescription() { return this.model_description; }
	public void setModelDescription(String model_description) { this.model_description = model_description; }
	public String getModelName() { return this.model_name; }						// Model Name
	public void setModelName(String model_name) { this.model_name = model_name; }
	public String getModelNumber() { return this.model_number; }						// Model number
	public void setModelNumber(String model_number) { this.model_number = model_number; }
	public String getModelUrl() { return this.model_url; }						// Model URL
	public void setModel_url(String model_url) { this.model_url = model_url; }
	public String getSerialNumber() { return this.serial_number; }							// Serial Number
	public void setSerialNumber(String serial_number) { this.serial_number = serial_number; }
	public String getUdn() { return this.udn; }									// UPnP identifier, UDN
	public void setUdn(String udn) { this.udn = udn; }
	public String getUpc() { return this.upc; }									// UPC identifier
	public void setUpc(String upc) { this.upc = upc; }
	public String getXDlnaDoc() { return this.x_dlnadoc; }								// x_dlnadoc 
	public void setXDlnaDoc(String x_dlnadoc) { this.x_dlnadoc = x_dlnadoc; }
	public String getXDlnaCap() { return this.x_dlnacap; }
	public void setXDlnaCap(String x_dlnacap) { this.x_dlnacap = x_dlnacap; }
	public IconList getIconList() { return this.iconList; }
	public void setIconList(IconList iconList) { this.iconList = iconList; }
	public String getXAvPhysicalUnitInfo() { return this.x_av_physical_unit_info; }	// device physical info
	public void setXAvPhysicalUnitInfo(String x_av_physical_unit_info) { this.x_av_physical_unit_info = x_av_physical_unit_info; }	// device physical info
	public String getXAvServerInfo() { return this.x_av_server_info; }	// device server info
	public void setXAvServerInfo(String x_av_server_info) { this.x_av_server_info = x_av_server_info; }	// device server info
	public String getStandardCds() { return this.standard_cds; }
	public void setStandardCds(String standard_cds) { this.standard_cds = standard_cds; }
	public String getVideoRoot() { return this.video_root; }	
	public void setVideoRoot(String video_root) { this.video_root = video_root; }	
	public String getMusicRoot() { return this.music_root; }	
	public void setMusicRoot(String music_root) { this.music_root = music_root; }
	public String getPhotoRoot() { return this.photo_root; }	
	public void setPhoto_root(String photo_root) { this.photo_root = photo_root; }
	public String getMaxBgmCount() { return this.max_bgmcount; }	
	public void setMaxBgmCount(String max_bgmcount) { this.max_bgmcount = max_bgmcount; }
	public String getStandardDmr() { return this.standard_dmr; }
	public void setStandardDmr(String standard_dmr) { this.standard_dmr = standard_dmr; }
	public void setDeviceState(int device_state) { this.device_state = device_state; }
	public int getDeviceState() { return this.device_state; }
	public void setDeviceErrorCode(int device_error_code) { this.device_error_code = device_error_code; }
	public int getDeviceErrorCode() { return this.device_error_code; }
	
	/**
	 * bTinyMode is true for default-built objects and false for copies. Apart from this getter and
	 * setter, nothing in the class reads it.
	 */
	public boolean isBTinyMode() { return bTinyMode; }
	public void setBTinyMode(boolean bTinyMode) { this.bTinyMode = bTinyMode; }
	
	private boolean bTinyMode;
	
	private String location;						// device info page address
	private String host;							// IP address
	private String mac_address;						// MAC address
	private String device_type;						// device type                  
	private String service_type;					// CDS/CM Service type : root element 
	private String friendly_name;					// Friendly Name
	private String presentation_url;				// Presentation Url
	private String manufacturer;					// Manufacturer
	private String manufacturer_url;				// Manufacturer URL
	private String model_description;				// Model description
	private String model_name;						// Model_name
	private String model_number;					// Model number
	private String model_url;						// Model URL
	private String serial_number;					// Serial number   
	private String udn;								// UDN uuid
	private String upc;								// UPC number    
	private String x_dlnadoc;						// x_dlnadoc 
	private String x_dlnacap;						// x_dlnacap
	private IconList iconList;						// list of Icons
	private String x_av_physical_unit_info;			// device physical info
	private String x_av_server_info;				// device server info
	private String standard_cds;					// standard CDS version
	private String video_root;						// video root
	private String music_root;						// music root
	private String photo_root;						// picture root
	/**
	 * The count is held as a string, and nothing in this class parses it.
	 */
	private String max_bgmcount;					// count for background
	private String standard_dmr;					// standard DMR version
	/**
	 * device_state and device_error_code are plain ints that start at 0. The copy constructor
	 * copies them, and free() leaves them unchanged.
	 */
	private int device_state;						// device state
	private int device_error_code;					// device error code
	
}
