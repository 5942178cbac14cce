package com.starmicronics.utility;

import java.util.List;

/**
 * One queued asynchronous output: its byte[] commands and the OutputID it was given.
 */
public class AsyncOutputDataStruct {
    private List m_asyncOutputByteList;
    private int m_outputID;

    public AsyncOutputDataStruct(List asyncOutputByteList, int outputID) {
        m_asyncOutputByteList = asyncOutputByteList;
        m_outputID = outputID;
    }

    public List getAsyncOutputByteList() {
        return m_asyncOutputByteList;
    }

    public int getOutputID() {
        return m_outputID;
    }
}
