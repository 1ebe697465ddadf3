package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for operating that Active Object receives. It extends this class and, each operation
 * creates it.<br>
 * Example.)<br>
 * <code>
 * class TerminateRequest extends MethodRequest<Object><br>
 * {<br>
 * ...<br>
 * }<br>
 * </code>
 */
abstract class MethodRequest<T> {

    /**
     * instance of servant
     */
    protected final Servant mServant;

    /**
     * final flag - True is Final Request.
     */
    protected boolean mIsFinal = false;

    /**
     * constructor
     * 
     * @param servant
     */
    protected MethodRequest(final Servant servant) {
        // Requests hold only the servant and their own arguments. mIsFinal stays false unless a
        // subclass sets it, and a final request ends the scheduler loop after it runs.
        this.mServant = servant;
    }

    /**
     * execute everything of function
     */
    public abstract void execute();
}
