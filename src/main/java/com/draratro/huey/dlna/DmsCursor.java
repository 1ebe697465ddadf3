/*
 * Exposes the discovered DLNA media servers and renderers as an Android Cursor whose rows live in
 * static arrays shared by every instance, not in a database. The static notify and update methods
 * refill those arrays under sLock, wake any thread waiting for a device, and tell observers of the
 * content URI that the list changed. Each cursor's selection picks servers, renderers, or both,
 * with all servers first and then all renderers. Name, UDN, state and error columns come from the
 * light records the notify methods store, while other columns load full metadata through DlnaApi
 * and cache it in place. respond() turns keys in an extras Bundle into commands: deleting cached
 * database files, service, action and capability queries, and an M-SEARCH by UDN that polls until
 * the device shows up.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.CharArrayBuffer;
import android.database.CursorWindow;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DMS/DMR unified Cursor class.
 * This class is a subclass of AbstractCursor class. Cursor content will be
 * changed easily, since this class is NOT backed by database.
 */

class DmsCursor extends AbstractCursor {
	private static final String TAG = "Huey";
	
	private static Context s_context;
	/**
	 * Capacity of each device array and each Bundle cache array; the fill loops stop at this many
	 * entries.
	 */
	private static final int MAX_SERVER_NUM = 128;
	private static int s_nDmsNum = 0;
	private static int s_nDmrNum = 0;

	private static DeviceMetadata[] s_dmsList = new DeviceMetadata[MAX_SERVER_NUM];
	private static DeviceMetadata[] s_dmrList = new DeviceMetadata[MAX_SERVER_NUM];
			
	private DlnaApi mDlna;

	/**
	 * Which list this cursor shows: SELECTION_DMS, SELECTION_DMR, or SELECTION_NONE for servers
	 * followed by renderers in one row range.
	 */
	private int mSelection;
	private static final int SELECTION_NONE = 0;
	private static final int SELECTION_DMS = 1;
	private static final int SELECTION_DMR = 2;

	/**
	 * Per-row extras Bundles built on first request by getDmsExtras/getDmrExtras; an entry is
	 * dropped when the notify method for its list rebuilds that list.
	 */
	private static Bundle[] s_dmsBundleList = new Bundle[MAX_SERVER_NUM];
	private static Bundle[] s_dmrBundleList = new Bundle[MAX_SERVER_NUM];
	
	private static final int CDS_CACHE_CLEAR_ALL = 0;
	private static final int CDS_CACHE_CLEAR_OTHERS = 1;
	private static final int CDS_CACHE_CLEAR_UDN = 2;

	private static final int MSEARCH_MX_TIME = 2; // Sec
	/**
	 * Default is 2 * 1000 * 5 = 10000 ms; setMsearchTimeout replaces it for every cursor, since
	 * the field is static.
	 */
	private static int mMsearchTimeout = (MSEARCH_MX_TIME * 1000 * 5);

	/**
	 * searchDeviceWithSpecificUDN waits on sDeviceFound in rounds of up to 500 ms, and the notify
	 * methods signal it so the waiter rechecks the lists at once.
	 */
	private static final Lock sDeviceLock = new ReentrantLock();
	private static final Condition sDeviceFound = sDeviceLock.newCondition();
	/**
	 * Guards the static counts, device arrays and context across the notify/update callers and the
	 * cursor getters.
	 */
	private static Object sLock = new Object();

	/**
	 * Column order here defines the row layout; each IDX_ constant below must equal its column's
	 * position in this array.
	 */
	private static final String[] myColumns = new String[] {
			new String("_id"),
			new String(UpnpServiceCp.LOCATION), 
			new String(UpnpServiceCp.HOST),
			new String(UpnpServiceCp.MAC_ADDRESS),
			new String(UpnpServiceCp.DEVICE_TYPE), 
			new String(UpnpServiceCp.SERVICE_TYPE),
			new String(UpnpServiceCp.FRIENDLY_NAME), 
			new String(UpnpServiceCp.MANUFACTURER),
			new String(UpnpServiceCp.MANUFACTURER_URL), 
			new String(UpnpServiceCp.MODEL_DESCRIPTION),
			new String(UpnpServiceCp.MODEL_NAME), 
			new String(UpnpServiceCp.MODEL_NUMBER),
			new String(UpnpServiceCp.MODEL_URL), 
			new String(UpnpServiceCp.SERIAL_NUMBER),
			new String(UpnpServiceCp.UDN), 
			new String(UpnpServiceCp.UPC),
			new String(UpnpServiceCp.X_DLNADOC), 
			new String(UpnpServiceCp.X_DLNACAP),
			new String(UpnpServiceCp.ICONLIST), 
			new String(UpnpServiceCp.X_AV_PHYSICAL_UNIT_INFO),
			new String(UpnpServiceCp.X_AV_SERVER_INFO), 
			new String(UpnpServiceCp.STANDARD_CDS),
			new String(UpnpServiceCp.VIDEO_ROOT), 
			new String(UpnpServiceCp.MUSIC_ROOT),
			new String(UpnpServiceCp.PHOTO_ROOT), 
			new String(UpnpServiceCp.MAX_BGMCOUNT),
			new String(UpnpServiceCp.STANDARD_DMR), 
			new String(UpnpServiceCp.DEVICE_STATE),
			new String(UpnpServiceCp.DEVICE_ERROR_CODE), 
	};
	/**
	 * Icon list (IDX_ICONLIST, 18) is the only blob column; fillWindow tests for 18 directly, so
	 * moving it means changing both places.
	 */
	private static final int IDX_ID = 0;
	private static final int IDX_LOCATION = 1;
	private static final int IDX_HOST = 2;
	private static final int IDX_MAC_ADDRESS = 3;
	private static final int IDX_DEVICE_TYPE = 4;
	private static final int IDX_SERVICE_TYPE = 5;
	private static final int IDX_FRIENDLY_NAME = 6;
	private static final int IDX_MANUFACTURER = 7;
	private static final int IDX_MANUFACTURER_URL = 8;
	private static final int IDX_MODEL_DESCRIPTION = 9;
	private static final int IDX_MODEL_NAME = 10;
	private static final int IDX_MODEL_NUMBER = 11;
	private static final int IDX_MODEL_URL = 12;
	private static final int IDX_SERIAL_NUMBER = 13;
	private static final int IDX_UDN = 14;
	private static final int IDX_UPC = 15;
	private static final int IDX_X_DLNADOC = 16;
	private static final int IDX_X_DLNACAP = 17;
	private static final int IDX_ICONLIST = 18;
	private static final int IDX_X_AV_PHYSICAL_UNIT_INFO = 19;
	private static final int IDX_X_AV_SERVER_INFO = 20;
	private static final int IDX_STANDARD_CDS = 21;
	private static final int IDX_VIDEO_ROOT = 22;
	private static final int IDX_MUSIC_ROOT = 23;
	private static final int IDX_PHOTO_ROOT = 24;
	private static final int IDX_MAX_BGMCOUNT = 25;
	private static final int IDX_STANDARD_DMR = 26;
	private static final int IDX_DEVICE_STATE = 27;
	private static final int IDX_DEVICE_ERROR_CODE = 28;

	/**
	 * Stores the context statically so the static notify methods can reach the ContentResolver;
	 * until the first cursor is built they return 0. The selection is matched for "MediaServer"
	 * first, so a string holding both words selects servers, and null or no match selects both
	 * lists.
	 */
	public DmsCursor(Context context, String selection) {
		s_context = context;
		mSelection = SELECTION_NONE;
		if (selection != null) {
			if (selection.matches(new String(".*MediaServer.*"))) {
				mSelection = SELECTION_DMS;
			} else if (selection.matches(new String(".*MediaRenderer.*"))) {
				mSelection = SELECTION_DMR;
			}
		}
		
		mDlna = DlnaApi.getInstance();
		// Rows start at 0, not before the first row, so getters work without a prior move.
		mPos = 0;
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
	}

	@Override
	public void deactivate() {
		Log.v(TAG, "DmsCursor.deactivate");
	}

	/**
	 * Only the icon-list column has bytes: the full metadata is loaded through getDM and its icon
	 * list is serialized with toByteArray; every other column, or a missing list, gives null.
	 */
	@Override
	public byte[] getBlob(int columnIndex) {
		switch (columnIndex) {
		case IDX_ICONLIST:
			DeviceMetadata dm = getDM();
			if ((dm != null) && (dm.getIconList() != null)) {
				return dm.getIconList().toByteArray();
			}
			break;
		}
		return null;
	}

	@Override
	public int getColumnCount() {
		return myColumns.length;
	}

	/**
	 * The name is first mapped through DmsProvider.COLUMNAME_MAP, so an alias resolves to its real
	 * column; matching ignores case and an unknown name gives -1.
	 */
	@Override
	public int getColumnIndex(String columnName) {
		final String mappedName = DmsProvider.COLUMNAME_MAP.get(columnName);
		if (mappedName != null) {
			columnName = mappedName;
		}

		for (int i = 0; i < myColumns.length; ++i) {
			if (columnName.equalsIgnoreCase(myColumns[i])) {
				return i;
			}
		}
		Log.w(TAG, "Unknown columnName: " + columnName);
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		final String mappedName = DmsProvider.COLUMNAME_MAP.get(columnName);
		if (mappedName != null) {
			columnName = mappedName;
		}

		int columnIndex = getColumnIndex(columnName);
		if (columnIndex == -1) {
			throw new IllegalArgumentException();
		}

		return columnIndex;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex < myColumns.length) {
			return myColumns[columnIndex];
		} else {
			Log.e(TAG, "getColumnName: Out of index: " + columnIndex);
			return null;
		}
	}

	@Override
	public String[] getColumnNames() {
		return myColumns;
	}

	/**
	 * With no selection the rows are the concatenation of both lists, e.g. 3 servers and 2
	 * renderers give 5 rows.
	 */
	@Override
	public int getCount() {
		synchronized (sLock) {
			if (SELECTION_DMS == mSelection) {
				return s_nDmsNum;
			} else if (SELECTION_DMR == mSelection) {
				return s_nDmrNum;
			} else {
				return s_nDmsNum + s_nDmrNum;
			}
		}
	}

	@Override
	public double getDouble(int columnIndex) {
		return 0;
	}

	/**
	 * Row position is split the same way as getCount: with no selection and 3 servers, position 4
	 * maps to renderer 1.
	 */
	@Override
	public Bundle getExtras() {
		if (mDlna == null) {
			return null;
		}

		Bundle b = null;
		if (SELECTION_DMS == mSelection) {
			b = getDmsExtras(mPos);
		} else if (SELECTION_DMR == mSelection) {
			b = getDmrExtras(mPos);
		} else {
			if (mPos < s_nDmsNum) {
				b = getDmsExtras(mPos);
			} else {
				b = getDmrExtras(mPos - s_nDmsNum);
			}
		}
		return b;
	}

	@Override
	public float getFloat(int columnIndex) {
		return (float) 0.0;
	}

	/**
	 * Only the state and error-code columns carry numbers; they are read straight from the light
	 * record without fetching full metadata, and any other column or an empty slot yields 0.
	 */
	@Override
	public int getInt(int columnIndex) {
		synchronized (sLock) {
			DeviceMetadata dm = null;
			int value = 0;
			if ((IDX_DEVICE_STATE == columnIndex)
					|| (IDX_DEVICE_ERROR_CODE == columnIndex)) {
				if (SELECTION_DMS == mSelection) {
					dm = s_dmsList[mPos];
				} else if (SELECTION_DMR == mSelection) {
					dm = s_dmrList[mPos];
				} else {
					if (mPos < s_nDmsNum) {
						dm = s_dmsList[mPos];
					} else {
						dm = s_dmrList[mPos - s_nDmsNum];
					}
				}
				if (dm == null) {
					Log.w(TAG, "getSInt: dm==null)");
					return value;
				}
				switch (columnIndex) {
				case IDX_DEVICE_STATE:
					value = dm.getDeviceState();
					break;
				case IDX_DEVICE_ERROR_CODE:
					value = dm.getDeviceErrorCode();
					break;
				}
			}
			return value;
		}
	}

	@Override
	public long getLong(int columnIndex) {
		switch (columnIndex) {
		case IDX_ID:
			return (long) mPos;
		default:
			return 0;
		}
	}

	@Override
	public short getShort(int columnIndex) {
		return (short) 0;
	}

	/**
	 * Two paths: name, UDN, state and error code come from the record stored by the notify
	 * methods, while every other column goes through getDM, which may load and cache full metadata
	 * first.
	 */
	@Override
	public String getString(int columnIndex) {
		synchronized (sLock) {
			DeviceMetadata dm = null;
			String retStr = null;
			// These four fields are present in the light records, so no fetch through DlnaApi is
			// needed; state and error code are returned as decimal text.
			if ((IDX_FRIENDLY_NAME == columnIndex)
					|| (IDX_UDN == columnIndex)
					|| (IDX_DEVICE_STATE == columnIndex)
					|| (IDX_DEVICE_ERROR_CODE == columnIndex)) {
				if (SELECTION_DMS == mSelection) {
					dm = s_dmsList[mPos];
				} else if (SELECTION_DMR == mSelection) {
					dm = s_dmrList[mPos];
				} else {
					if (mPos < s_nDmsNum) {
						dm = s_dmsList[mPos];
					} else {
						dm = s_dmrList[mPos - s_nDmsNum];
					}
				}
				if (dm == null) {
					Log.w(TAG, "getString: dm==null)");
					return retStr;
				}
				switch (columnIndex) {
				case IDX_FRIENDLY_NAME:
					return new String(dm.getFriendlyName());
				case IDX_UDN:
					return new String(dm.getUdn());
				case IDX_DEVICE_STATE:
					return Integer.toString(dm.getDeviceState());
				case IDX_DEVICE_ERROR_CODE:
					return Integer.toString(dm.getDeviceErrorCode());
				}
				return retStr;
			}

			// Other columns need full metadata; null is returned when it cannot be loaded or the
			// column has no string form, as with the blob-only icon list.
			dm = getDM();
			if (dm == null) {
				Log.w(TAG, "getString: dm==null)");
				return retStr;
			}
			switch (columnIndex) {
			case IDX_ID:
				// The _id column is the cursor position itself.
				return new String(String.valueOf(mPos));
			case IDX_LOCATION:
				return new String(dm.getLocation());
			case IDX_HOST:
				return new String(dm.getHost());
			case IDX_MAC_ADDRESS:
				return new String(dm.getMacAddress());
			case IDX_DEVICE_TYPE:
				return new String(dm.getDeviceType());
			case IDX_SERVICE_TYPE:
				return new String(dm.getServiceType());
			case IDX_MANUFACTURER:
				return new String(dm.getManufacturer());
			case IDX_MANUFACTURER_URL:
				return new String(dm.getManufacturerUrl());
			case IDX_MODEL_DESCRIPTION:
				return new String(dm.getModelDescription());
			case IDX_MODEL_NAME:
				return new String(dm.getModelName());
			case IDX_MODEL_NUMBER:
				return new String(dm.getModelNumber());
			case IDX_MODEL_URL:
				return new String(dm.getModelUrl());
			case IDX_SERIAL_NUMBER:
				return new String(dm.getSerialNumber());
			case IDX_UPC:
				return new String(dm.getUpc());
			case IDX_X_DLNADOC:
				return new String(dm.getXDlnaDoc());
			case IDX_X_DLNACAP:
				return new String(dm.getXDlnaCap());
			case IDX_ICONLIST:
				Log.e(TAG, "getString: invalid index: " + columnIndex);
				break;
			case IDX_X_AV_PHYSICAL_UNIT_INFO:
				return new String(dm.getXAvPhysicalUnitInfo());
			case IDX_X_AV_SERVER_INFO:
				return new String(dm.getXAvServerInfo());
			case IDX_STANDARD_CDS:
				return new String(dm.getStandardCds());
			case IDX_VIDEO_ROOT:
				return new String(dm.getVideoRoot());
			case IDX_MUSIC_ROOT:
				return new String(dm.getMusicRoot());
			case IDX_PHOTO_ROOT:
				return new String(dm.getPhotoRoot());
			case IDX_MAX_BGMCOUNT:
				return new String(dm.getMaxBgmCount());
			case IDX_STANDARD_DMR:
				return new String(dm.getStandardDmr());
			default:
				Log.e(TAG, "getString: Out of index: " + columnIndex);
				break;
			}
			return retStr;
		}
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public boolean isClosed() {
		return super.isClosed();
	}

	/**
	 * Reports null only for indexes outside 0..29 and ignores the row's content.
	 */
	@Override
	public boolean isNull(int columnIndex) {
		if (columnIndex < 0 || columnIndex > 29) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the full metadata for the current row, mapped to a server or renderer index as in
	 * getCount. A missing record, or one whose isBTinyMode() is true, is replaced by loading it
	 * from DlnaApi, copying it into a new DeviceMetadata stored in the shared array, and calling
	 * free() on the loaded one; later calls reuse the stored copy.
	 */
	private DeviceMetadata getDM() {
		DeviceMetadata dm = null;
		if (SELECTION_DMS == mSelection) {
			dm = s_dmsList[mPos];
			if ((dm == null) || dm.isBTinyMode()) {
				dm = mDlna.getDeviceMetadata(true, mPos);
				if (dm == null)
					return (dm);
				// The copy is stored before free() on the loaded object, so the array keeps its
				// own instance.
				s_dmsList[mPos] = new DeviceMetadata(dm);
				dm.free();
				dm = s_dmsList[mPos];
			}
		} else if (SELECTION_DMR == mSelection) {
			dm = s_dmrList[mPos];
			if ((dm == null) || dm.isBTinyMode()) {
				dm = mDlna.getDeviceMetadata(false, mPos);
				if (dm == null)
					return (dm);
				s_dmrList[mPos] = new DeviceMetadata(dm);
				dm.free();
				dm = s_dmrList[mPos];
			}
		} else {
			if (mPos < s_nDmsNum) {
				dm = s_dmsList[mPos];
				if ((dm == null) || dm.isBTinyMode()) {
					dm = mDlna.getDeviceMetadata(true, mPos);
					if (dm == null)
						return (dm);
					s_dmsList[mPos] = new DeviceMetadata(dm);
					dm.free();
					dm = s_dmsList[mPos];
				}
			} else {
				dm = s_dmrList[mPos - s_nDmsNum];
				if ((dm == null) || dm.isBTinyMode()) {
					dm = mDlna.getDeviceMetadata(false, mPos - s_nDmsNum);
					if (dm == null)
						return (dm);
					s_dmrList[mPos - s_nDmsNum] = new DeviceMetadata(dm);
					dm.free();
					dm = s_dmrList[mPos - s_nDmsNum];
				}
			}
		}
		return dm;
	}

	/**
	 * The first call for a row builds the Bundle from the row's UDN, with search and sort
	 * capabilities each joined as newline-terminated lines, and caches it. Later calls return the
	 * cached Bundle with ErrorNo and ErrorMsg refreshed from the last DlnaApi error; the first
	 * call's Bundle has no error keys.
	 */
	private Bundle getDmsExtras(int pos) {
		Bundle b = s_dmsBundleList[pos];
		if (b != null) {
			b.putInt("ErrorNo", mDlna.getLastError());
			b.putString("ErrorMsg", new String(mDlna.getLastErrorMsg()));
			return b;
		}

		// The UDN is read through getString, so it comes from the current row, mPos, not from pos.
		int idx = getColumnIndex(UpnpServiceCp.UDN);
		if (idx < 0) {
			return null;
		}
		b = new Bundle();

		String udn = getString(idx);

		String[] searchCapabilities = mDlna.getSearchCapabilities(udn);
		if (searchCapabilities != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < searchCapabilities.length; ++i) {
				sb.append(searchCapabilities[i]).append("\n");
			}
			b.putString("SearchCapabilities", sb.toString());
		}

		String[] sortCapabilities = mDlna.getSortCapabilities(udn);
		if (sortCapabilities != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sortCapabilities.length; ++i) {
				sb.append(sortCapabilities[i]).append("\n");
			}
			b.putString("SortCapabilities", sb.toString());
		}

		s_dmsBundleList[pos] = b;
		return b;
	}

	/**
	 * Same caching as getDmsExtras, but for renderers: device capabilities are written as text
	 * lines such as "PlayMedia[0]: value" for play media, rec media and rec quality modes, and
	 * protocol info is stored as a copied parcelable.
	 */
	private Bundle getDmrExtras(int pos) {
		Bundle b = s_dmrBundleList[pos];
		if (b != null) {
			b.putInt("ErrorNo", mDlna.getLastError());
			b.putString("ErrorMsg", new String(mDlna.getLastErrorMsg()));
			return b;
		}

		int idx = getColumnIndex(UpnpServiceCp.UDN);
		if (idx < 0) {
			return null;
		}
		b = new Bundle();

		String udn = getString(idx);

		// The capabilities are queried with 0 as the second argument.
		DmrDeviceCapabilities dc = mDlna.getDeviceCapabilities(udn, 0);
		if (dc != null) {
			StringBuffer sb = new StringBuffer();
			int count = dc.getPlayMedia().length;
			for (int i = 0; i < count; ++i) {
				sb.append("PlayMedia[" + i + "]: ");
				sb.append(dc.getPlayMedia()[i]);
				sb.append("\n");
			}
			count = dc.getRecMedia().length;
			for (int i = 0; i < count; ++i) {
				sb.append("RecMedia[" + i + "]: ");
				sb.append(dc.getRecMedia()[i]).append("\n");
			}
			count = dc.getRecQualityModes().length;
			for (int i = 0; i < count; ++i) {
				sb.append("RecQualityModes[" + i + "]: ");
				sb.append(dc.getRecQualityModes()[i]).append("\n");
			}
			b.putString("DeviceCapabilities", sb.toString());
		}
		ProtocolInfo pi = mDlna.getProtocolInfo(udn);
		if (pi != null) {
			ProtocolInfo pp = new ProtocolInfo(pi);
			b.putParcelable("ProtocolInfo", pp);
		}

		s_dmrBundleList[pos] = b;
		return b;
	}

	/**
	 * Decides whether a cache file's UDN is affected: CLEAR_ALL matches everything, CLEAR_OTHERS
	 * matches every UDN differing from affectedUdn ignoring case, and CLEAR_UDN needs an exact
	 * case-sensitive match. With a null affectedUdn, CLEAR_OTHERS matches every file and CLEAR_UDN
	 * matches none.
	 */
	private final boolean checkCacheDbName(int command, String dbName,
			String affectedUdn) {
		switch (command) {
		case CDS_CACHE_CLEAR_ALL:
			return true;

		case CDS_CACHE_CLEAR_OTHERS:
			return !dbName.equalsIgnoreCase(affectedUdn);

		case CDS_CACHE_CLEAR_UDN:
			return dbName.equals(affectedUdn);

		default:
			break;
		}

		return false;
	}

	/**
	 * Deletes cached database files chosen by checkCacheDbName. Only names that begin with "uuid:"
	 * and end in ".db" are considered, so "uuid:abc.db" is compared as "uuid:abc". A failed delete
	 * is logged and the loop goes on; the result is an empty Bundle in each case.
	 */
	private final Bundle cdsCacheClear(int command, String udn) {
		final File dir;
		synchronized (sLock) {
			// The database directory is found as the parent of the path of a dummy database name,
			// so no database is opened.
			dir = s_context.getDatabasePath("_").getParentFile();
		}
		if (dir == null) {
			return Bundle.EMPTY;
		}

		final String[] dbNames = dir.list();
		if (dbNames == null) {
			return Bundle.EMPTY;
		}
		for (String dbName : dbNames) {
			if (!dbName.startsWith("uuid:") || !dbName.endsWith(".db")) {
				continue;
			}

			// Compare the UDN part of the file name, without ".db"
			if (checkCacheDbName(command,
					dbName.substring(0, dbName.length() - 3), udn)) {
				final File dbFile = new File(dir, dbName);
				if (!dbFile.delete()) {
					Log.e(TAG,
							"cacheControl: remove failed: "
									+ dbFile.toString());
				}
			}
		}
		return Bundle.EMPTY;
	}

	/**
	 * The expiry setting is held by CdsCursor, so it is shared by all content-directory cursors.
	 */
	private final Bundle cdsCacheSetExpires(int days) {
		CdsCursor.setCdsCacheExpireDates(days);
		return Bundle.EMPTY;
	}

	/**
	 * The current row is turned into a server flag and an in-list index as in getCount, and the
	 * variables are queried for service number nService. They are copied into the Bundle under the
	 * request key before free() releases sv.
	 */
	private final Bundle getServiceStateVariables(int nService) {
		Bundle bundle = new Bundle();
		StateVariables sv = null;
		switch (mSelection) {
		case SELECTION_NONE:
			boolean bDms = (mPos < s_nDmsNum) ? true : false;
			int pos = ((bDms) ? mPos : mPos - s_nDmsNum);
			sv = mDlna.getStateVariables(bDms, pos, nService);
			break;

		case SELECTION_DMS:
			sv = mDlna.getStateVariables(true, mPos, nService);
			break;

		case SELECTION_DMR:
			sv = mDlna.getStateVariables(false, mPos, nService);
			break;

		default:
			break;
		}
		if (sv != null) {
			bundle.putParcelableArray(
					UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES,
					sv.getVariables());
			sv.free();
		}
		return bundle;
	}

	/**
	 * The update ID is placed under the same key the request used.
	 */
	private final Bundle getSystemUpdateID(String udn) {
		Bundle bundle = new Bundle();
		bundle.putInt(UpnpServiceCp.RESPOND_GET_SYSTEM_UPDATE_ID,
				mDlna.getSystemUpdateID(udn));
		return bundle;
	}

	/**
	 * Resolves the row the same way as getServiceStateVariables; a null result leaves the Bundle
	 * empty.
	 */
	private final Bundle getActions(int nService) {
		Bundle bundle = new Bundle();
		String[] actions = null;
		switch (mSelection) {
		case SELECTION_NONE:
			boolean bDms = (mPos < s_nDmsNum) ? true : false;
			int pos = ((bDms) ? mPos : mPos - s_nDmsNum);
			actions = mDlna.getActions(bDms, pos, nService);
			break;

		case SELECTION_DMS:
			actions = mDlna.getActions(true, mPos, nService);
			break;

		case SELECTION_DMR:
			actions = mDlna.getActions(false, mPos, nService);
			break;

		default:
			break;
		}
		if (actions != null) {
			bundle.putStringArray(UpnpServiceCp.RESPOND_GET_ACTIONS, actions);
		}
		return bundle;
	}

	/**
	 * Same row mapping; the service names are returned under the request key.
	 */
	private final Bundle getServices() {
		Bundle bundle = new Bundle();
		String[] services = null;
		switch (mSelection) {
		case SELECTION_NONE:
			boolean bDms = (mPos < s_nDmsNum) ? true : false;
			int pos = ((bDms) ? mPos : mPos - s_nDmsNum);
			services = mDlna.getServices(bDms, pos);
			break;

		case SELECTION_DMS:
			services = mDlna.getServices(true, mPos);
			break;

		case SELECTION_DMR:
			services = mDlna.getServices(false, mPos);
			break;

		default:
			break;
		}
		if (services != null) {
			bundle.putStringArray(UpnpServiceCp.RESPOND_GET_SERVICES, services);
		}
		return bundle;
	}

	/**
	 * The UDN comes from the current row, so respond() moves to "cursorPosition" first when it is
	 * given.
	 */
	private final Bundle getSearchCapabilities() {
		int idx = getColumnIndex(UpnpServiceCp.UDN);
		if (idx < 0) {
			return Bundle.EMPTY;
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray(UpnpServiceCp.RESPOND_GET_SEARCH_CAPABILITIES,
				mDlna.getSearchCapabilities(getString(idx)));
		return bundle;
	}

	private final Bundle getSortCapabilities() {
		int idx = getColumnIndex(UpnpServiceCp.UDN);
		if (idx < 0) {
			return Bundle.EMPTY;
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray(UpnpServiceCp.RESPOND_GET_SORT_CAPABILITIES,
				mDlna.getSortCapabilities(getString(idx)));
		return bundle;
	}

	/**
	 * A null UDN or a failed lookup yields an empty Bundle; a found result is stored as a copy.
	 */
	private final Bundle getProtocolInfo(String udn) {
		Bundle bundle = new Bundle();
		ProtocolInfo pi = (udn == null) ? null : mDlna.getProtocolInfo(udn);
		if (pi != null) {
			bundle.putParcelable(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO, new ProtocolInfo(pi));
		}
		return bundle;
	}

	/**
	 * Only positive values are kept; zero or a negative value leaves the previous timeout in
	 * place.
	 */
	private final Bundle setMsearchTimeout(int milliseconds) {
		if (milliseconds > 0) {
			mMsearchTimeout = milliseconds;
		} else {
			Log.w(TAG, "Invalid timeout: " + milliseconds);
		}
		return Bundle.EMPTY;
	}

	/**
	 * Command 1 passes arg to the control point and command 2 reads its status, each reply under
	 * its own key; any other command gives an empty Bundle.
	 */
	private final Bundle ioctl(int cmd, int arg) {
		Bundle bundle = new Bundle();
		switch (cmd) {
		case 1:
			int ret = mDlna.ioctl(1, arg);
			bundle.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, ret);
			break;

		case 2:
			ret = mDlna.ioctl(2, arg);
			bundle.putInt(
					UpnpServiceCp.RESPOND_IOCTL_GET_CONTROL_POINT_STATUS,
					ret);
			break;

		default:
			Log.w(TAG, "Unkown ioctl: " + cmd);
			return Bundle.EMPTY;
		}
		return bundle;
	}

	/**
	 * Asks for a search by UDN, then polls the server list (and the renderer list on a renderer
	 * selection) until the device appears, the timeout passes, or the thread is interrupted. The
	 * result is an empty bundle in every case. With no selection, only the server list is
	 * refreshed and checked.
	 */
	private final Bundle searchDeviceWithSpecificUDN(String udn) {
		if (udn == null) {
			return Bundle.EMPTY;
		}

		// 2: search by UDN
		if (SELECTION_DMS == mSelection) {
			mDlna.refreshDmsList(2, udn);
		} else if (SELECTION_DMR == mSelection) {
			mDlna.refreshDmrList(2, udn);
		} else {
			Log.w(TAG, "SELECTION_NONE");
			mDlna.refreshDmsList(2, udn);
		}

		// Elapsed time is measured from after the search request, so the request itself is not
		// counted against mMsearchTimeout.
		long startTime = System.currentTimeMillis();
		for (;;) {
			if (isDeviceFound(udn)) {
				Log.d(TAG, "device found: " + udn);
				return Bundle.EMPTY;
			}
			long curTime = System.currentTimeMillis();
			int diff = (int) (curTime - startTime);
			if (diff > mMsearchTimeout) {
				Log.d(TAG, "M-SEARCH timeout");
				return Bundle.EMPTY;
			}
			try {
				sDeviceLock.lock();
				// The wait ends early when a notify method calls signalAll, otherwise after 500
				// ms; the loop then checks the lists and the elapsed time again.
				sDeviceFound.await(500, TimeUnit.MILLISECONDS);
				sDeviceLock.unlock();
			} catch (InterruptedException e) {
				sDeviceLock.unlock();
				return Bundle.EMPTY;
			}
		}
	}

	/**
	 * Keys are checked in a fixed order and the first match returns, so a Bundle carrying several
	 * commands runs only the earliest one. The timeout key is the exception: it does not return,
	 * so a Bundle may set the timeout and start an M-SEARCH in one call. Unknown keys go to
	 * AbstractCursor.respond.
	 */
	@Override
	public final Bundle respond(Bundle extras) {
		if (extras.containsKey(UpnpServiceCp.RESPOND_CLEAR_CDS_CACHE_ALL)) {
			return cdsCacheClear(CDS_CACHE_CLEAR_ALL, null);
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_CLEAR_CDS_CACHE_OTHERS)) {
			return cdsCacheClear(CDS_CACHE_CLEAR_OTHERS,
					extras.getString(UpnpServiceCp.RESPOND_CLEAR_CDS_CACHE_OTHERS));
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_CLEAR_CDS_CACHE_UDN)) {
			return cdsCacheClear(CDS_CACHE_CLEAR_UDN,
					extras.getString(UpnpServiceCp.RESPOND_CLEAR_CDS_CACHE_UDN));
		}

		if (extras
				.containsKey(UpnpServiceCp.RESPOND_SET_CDS_CACHE_EXPIRE_DAYS)) {
			return cdsCacheSetExpires(extras
					.getInt(UpnpServiceCp.RESPOND_SET_CDS_CACHE_EXPIRE_DAYS));
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES)) {
			return getServiceStateVariables(extras
					.getInt(UpnpServiceCp.RESPOND_GET_SERVICE_STATE_VARIABLES));
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_SYSTEM_UPDATE_ID)) {
			return getSystemUpdateID(extras
					.getString(UpnpServiceCp.RESPOND_GET_SYSTEM_UPDATE_ID));
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_ACTIONS)) {
			// The row used for the query is taken from "cursorPosition"; -1 or a missing key keeps
			// the current position.
			int position = extras.getInt("cursorPosition", -1);
			if (position >= 0) {
				moveToPosition(position);
			}
			return getActions(extras.getInt(UpnpServiceCp.RESPOND_GET_ACTIONS));
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_SERVICES)) {
			// For services, the key's own value is the row position.
			int position = extras.getInt(UpnpServiceCp.RESPOND_GET_SERVICES);
			if (position >= 0) {
				moveToPosition(position);
			}
			return getServices();
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_SEARCH_CAPABILITIES)) {
			int position = extras.getInt("cursorPosition", -1);
			if (position >= 0) {
				moveToPosition(position);
			}
			return getSearchCapabilities();
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_SORT_CAPABILITIES)) {
			int position = extras.getInt("cursorPosition", -1);
			if (position >= 0) {
				moveToPosition(position);
			}
			return getSortCapabilities();
		}

		if (extras.containsKey(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO)) {
			return getProtocolInfo(extras.getString(UpnpServiceCp.RESPOND_GET_PROTOCOL_INFO));
		}

		// Without an M-SEARCH UDN in the same Bundle, this falls through to super.respond after
		// setting the timeout.
		if (extras.containsKey(UpnpServiceCp.RESPOND_MSEARCH_TIMEOUT)) {
			setMsearchTimeout(extras
					.getInt(UpnpServiceCp.RESPOND_MSEARCH_TIMEOUT));
		}
		if (extras.containsKey(UpnpServiceCp.RESPOND_MSEARCH_UDN)) {
			return searchDeviceWithSpecificUDN(extras
					.getString(UpnpServiceCp.RESPOND_MSEARCH_UDN));
		}
		if (extras.containsKey(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT)) {
			int arg = extras
					.getInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT);
			return ioctl(1, arg);
		}
		if (extras
				.containsKey(UpnpServiceCp.RESPOND_IOCTL_GET_CONTROL_POINT_STATUS)) {
			return ioctl(2, 0);
		}

		return super.respond(extras);
	}

	/**
	 * Replaces the server list with light records built from the parallel arrays, entry i holding
	 * name, UDN, state and error. The caller's name and UDN entries are set to null as they are
	 * copied. Waiters in searchDeviceWithSpecificUDN are woken and observers of CONTENT_URI are
	 * told to requery. Returns the new count, or 0 when no cursor has set the context yet.
	 */
	static public int notifyDmsListChanged(int dmsnum, String[] fnList,
			String[] udnList, int[] deviceState, int[] deviceError) {
		int i;

		synchronized (sLock) {
			if (s_context == null)
				return 0;

			// Slots are cleared up to the old count, dropping cached extras too, so a shorter new
			// list leaves no stale rows.
			for (i = 0; i < s_nDmsNum; i++) {
				s_dmsList[i] = null;
				s_dmsBundleList[i] = null;
			}
			s_nDmsNum = dmsnum;
			// At most MAX_SERVER_NUM entries are stored, e.g. 128 of a list of 130.
			for (i = 0; ((i < dmsnum) && (i < MAX_SERVER_NUM)); i++) {
				s_dmsList[i] = new DeviceMetadata();
				s_dmsList[i].setFriendlyName(new String(fnList[i]));
				s_dmsList[i].setUdn(new String(udnList[i]));
				s_dmsList[i].setDeviceState(deviceState[i]);
				s_dmsList[i].setDeviceErrorCode(deviceError[i]);
				fnList[i] = null;
				udnList[i] = null;
			}

			// Signalling needs sDeviceLock held; sLock is still held here, so a woken waiter sees
			// the updated count and array.
			sDeviceLock.lock();
			sDeviceFound.signalAll();
			sDeviceLock.unlock();

			s_context.getContentResolver().notifyChange(
					UpnpServiceCp.CONTENT_URI, null);

			return s_nDmsNum;
		}
	}

	/**
	 * Renderer counterpart of notifyDmsListChanged, with the same order of clearing, filling,
	 * signalling and observer notification.
	 */
	static public int notifyDmrListChanged(int dmrnum, String[] fnList,
			String[] udnList, int[] deviceState, int[] deviceError) {
		int i;

		synchronized (sLock) {
			if (s_context == null)
				return 0;

			for (i = 0; i < s_nDmrNum; i++) {
				s_dmrList[i] = null;
				s_dmrBundleList[i] = null;
			}
			s_nDmrNum = dmrnum;
			for (i = 0; ((i < dmrnum) && (i < MAX_SERVER_NUM)); i++) {
				s_dmrList[i] = new DeviceMetadata();
				s_dmrList[i].setFriendlyName(new String(fnList[i]));
				s_dmrList[i].setUdn(new String(udnList[i]));
				s_dmrList[i].setDeviceState(deviceState[i]);
				s_dmrList[i].setDeviceErrorCode(deviceError[i]);
				fnList[i] = null;
				udnList[i] = null;
			}

			sDeviceLock.lock();
			sDeviceFound.signalAll();
			sDeviceLock.unlock();

			s_context.getContentResolver().notifyChange(
					UpnpServiceCp.CONTENT_URI, null);

			return s_nDmrNum;
		}
	}

	/**
	 * Stores copies of full server metadata for the first num entries and nulls every slot after
	 * them, so getDM needs no fetch for those rows. Unlike notifyDmsListChanged it keeps the
	 * extras cache, wakes no waiter and notifies no observer. Returns the number of entries
	 * copied, at most MAX_SERVER_NUM.
	 */
	static public int updateDmsMetadataList(int num, DeviceMetadata[] dmsList) {
		int i = 0, j;

		synchronized (sLock) {
			if (s_context == null)
				return 0;

			for (i = 0; ((i < num) && (i < MAX_SERVER_NUM)); i++) {
				s_dmsList[i] = new DeviceMetadata(dmsList[i]);
				dmsList[i] = null;
			}
			for (j = i; j < MAX_SERVER_NUM; j++)
				s_dmsList[j] = null;

			s_nDmsNum = num;
			return (i);
		}
	}

	/**
	 * Renderer counterpart of updateDmsMetadataList, with the same copying, clearing and return
	 * value.
	 */
	static public int updateDmrMetadataList(int num, DeviceMetadata[] dmrList) {
		int i = 0, j;

		synchronized (sLock) {
			if (s_context == null)
				return 0;

			for (i = 0; ((i < num) && (i < MAX_SERVER_NUM)); i++) {
				s_dmrList[i] = new DeviceMetadata(dmrList[i]);
				dmrList[i] = null;
			}
			for (j = i; j < MAX_SERVER_NUM; j++)
				s_dmrList[j] = null;

			s_nDmrNum = num;
			return (i);
		}
	}

	/**
	 * Fills the window from position onward by moving the cursor row by row and writing each
	 * column, the icon list as a blob and all others as strings, with null where no value exists.
	 */
	@Override
	public void fillWindow(int position, CursorWindow window) {
		if (position < 0 || position > getCount()) {
			return;
		}

		// A reference is held on the window while it is written, and released in finally.
		window.acquireReference();
		final int oldpos = mPos;
		try {
			// Starting one row before position lets the first moveToNext land on position itself,
			// since moveToNext steps through moveToPosition with a bounds check against getCount.
			mPos = position - 1;
			window.clear();
			window.setStartPosition(position);
			final int columnNum = getColumnCount();
			window.setNumColumns(columnNum);

			// The loop ends when the rows run out or the window cannot allocate another row.
			while (moveToNext() && window.allocRow()) {
				for (int i = 0; i < columnNum; i++) {
					if (i == 18) {
						final byte data[] = getBlob(i);
						if (data != null) {
							if (!window.putBlob(data, mPos, i)) {
								// A column that does not fit frees the row just allocated and
								// leaves the column loop.
								window.freeLastRow();
								break;
							}
						} else {
							if (!window.putNull(mPos, i)) {
								window.freeLastRow();
								break;
							}
						}
					} else {
						final String data = getString(i);
						if (data != null) {
							if (!window.putString(data, mPos, i)) {
								window.freeLastRow();
								break;
							}
						} else {
							if (!window.putNull(mPos, i)) {
								window.freeLastRow();
								break;
							}
						}
					}
				}
			}
		} catch (IllegalStateException e) {
			// simply ignore it
		} finally {
			// The saved position is restored so filling the window does not move the caller's
			// cursor.
			mPos = oldpos;
			window.releaseReference();
		}
	}

	/**
	 * Always checks servers, and renderers only for a renderer selection, matching which list
	 * searchDeviceWithSpecificUDN refreshed.
	 */
	private final boolean isDeviceFound(String deviceUdn) {
		for (int i = 0; i < s_nDmsNum; ++i) {
			// A match needs the requested string to contain a listed UDN, so a requested value
			// with extra text around the UDN still counts as found.
			if (deviceUdn.contains(s_dmsList[i].getUdn())) {
				return true;
			}
		}
		if (SELECTION_DMR == mSelection) {
			for (int i = 0; i < s_nDmrNum; ++i) {
				if (deviceUdn.contains(s_dmrList[i].getUdn())) {
					return true;
				}
			}
		}
		return false;
	}
}
