package com.lorvivel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    private static int Pending = -1;
    private static int Sent = 0;
    private static int ConnectionReceivedResponse = 1;
    private static int TimedOut = 2;
    public synchronized static native void ReceivedResponse(int enResult, int nCode, byte[] data, long nID);
    /**
     * Every call ends in exactly one ReceivedResponse: the response status, HTTP code and body of any
     * answer, error codes included, or TimedOut with code 0 and an empty body on any exception.
     * Being synchronized and static, only one request runs at a time.
     */
    public synchronized static void Send(String stURL, String stMethod, byte[] data, long nID,  String stKeys, String stValues) {
        try {
            URL url = new URL(stURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(data != null && data.length > 0);
            // A read may stall for at most 2000 ms, while connecting may take up to 30000 ms.
            connection.setReadTimeout(2000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod(stMethod);
            if (stKeys != null && stKeys.length() > 0) {
	        	// header names and values are separated by '|'
	        	String[] keys = stKeys.split("\\|");
	        	// Headers pair up by index, so stValues needs at least as many '|' parts as
	        	// stKeys.
	        	String[] values = stValues.split("\\|", -1);
	        	for (int key = 0; key < keys.length; key++) {
	        		connection.addRequestProperty(keys[key], values[key]);
	        	}
            }
            if (data != null && data.length > 0) {
        	    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        	    wr.write(data);
        	    wr.close();
            }
            try {
        	    int nCode = connection.getResponseCode();
        	    // An error answer's body comes from the error stream, which is null when it has none.
        	    InputStream in = nCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
        	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    // Reads one byte at a time until read() returns -1 at end of stream.
			    int nByte = in != null ? in.read() : -1;
			    while (nByte != -1) {
			        bos.write(nByte);
			        nByte = in.read();
			    }
			    ReceivedResponse(ConnectionReceivedResponse, nCode, bos.toByteArray(), nID);
            } catch(Exception e) {
			    ReceivedResponse(TimedOut, 0, new byte[0], nID);
            } finally {
    		    connection.disconnect();
            }
        } catch (Exception e) {
		    ReceivedResponse(TimedOut, 0, new byte[0], nID);
        }
    }	
}
