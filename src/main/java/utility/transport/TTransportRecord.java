package utility.transport;

/**
 * One delivery handed to TTransport: what to send (Source), how (TransportMethod) and where.
 */
public class TTransportRecord {
    public String ID = "";
    public String Description = "";
    public int TransportMethod = 0;//1 copy, 5 FTP, 10 email
    public String Source = "";
    public String Destination = "";
    public int OverwriteOption = 1;//copy: 1 replaces an existing destination, 0 keeps it
    public String FTPAccount = "";//[user[:password]@]host[:port]
    public String EmailAccount = "";
    public String EmailSubject = "";
    public String EmailBody = "";
    /**
     * non-empty replaces EmailBody and the Source attachment.
     */
    public String EmailBodyFileName = "";
    public boolean Delete_Source_After_Execute = false;
    /**
     * 1 means a single attempt in the caller's thread and no retries.
     */
    public int Maximum_Attempts = 1;
    /**
     * used only when Maximum_Attempts is above 1.
     */
    public int Minutes_Between_Attempts = 60;

    public TTransportRecord(Object owner, String id) {
	ID = id;
    }
}
