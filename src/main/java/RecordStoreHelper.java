/*
 * Keeps short strings by record ID in one record store named "RMS". Callers must call open before
 * any read or write and close afterwards. Open, close and every read and write catch any
 * exception, so a failure shows only as a return of 0 or null, or as no change. Strings are kept
 * either as raw platform-default bytes or as a DataOutputStream UTF record, and each record must
 * be read back in the form it was written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper
{
    public RecordStoreHelper()
    {
        recordStore = null;
        storeName = "RMS";
    }

    public final void open()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception exception) { }
    }

    public final void close()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Returns the ID the store assigns, counting up from 1 in a new store, or 0 when the store
     * isn't open or the write fails.
     */
    public final int addRecord(String value)
    {
        int recordId = 0;
        try
        {
            byte bytes[] = value.getBytes();
            recordId = recordStore.addRecord(bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
        return recordId;
    }

    // Always writes to record 2
    public final void writeString(int recordId, String value)
    {
        try
        {
            byte bytes[] = value.getBytes();
            recordStore.setRecord(2, bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
    }

    /**
     * Returns null when the record doesn't exist, because the exception is caught; the midlet
     * relies on this to spot a new store.
     */
    public final String readString(int recordId)
    {
        String result = null;
        try
        {
            // The 5-byte buffer grows to the record size when the record is larger, so getRecord
            // can't overflow it; length then trims the string to the bytes actually read, which
            // gives "" for an empty record.
            byte bytes[] = new byte[5];
            if(recordStore.getRecordSize(recordId) > bytes.length)
                bytes = new byte[recordStore.getRecordSize(recordId)];
            int length = recordStore.getRecord(recordId, bytes, 0);
            result = new String(bytes, 0, length);
        }
        catch(Exception exception) { }
        return result;
    }

    // Always writes to record 3
    public final void writeUtf(int recordId, String value)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // writeUTF puts a two-byte length before the text, which lets readUtf find where the
            // string ends inside a buffer that may be longer; text over 65535 encoded bytes throws
            // and leaves the record unchanged.
            dataoutputstream.writeUTF(value);
            dataoutputstream.flush();
            byte bytes[] = bytearrayoutputstream.toByteArray();
            recordStore.setRecord(3, bytes, 0, bytes.length);
            bytearrayoutputstream.reset();
            bytearrayoutputstream.close();
        }
        catch(Exception exception) { }
    }

    public final String readUtf(int recordId)
    {
        String result = null;
        try
        {
            // Record 3 is always read, whatever the parameter.
            byte bytes[] = new byte[5];
            if(recordStore.getRecordSize(3) > bytes.length)
                bytes = new byte[recordStore.getRecordSize(3)];
            // The stream wraps the array before getRecord fills it, which works because
            // ByteArrayInputStream reads the array in place.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            recordStore.getRecord(3, bytes, 0);
            result = datainputstream.readUTF();
            bytearrayinputstream.reset();
            bytearrayinputstream.close();
        }
        catch(Exception exception) { }
        return result;
    }

    private RecordStore recordStore;
    /**
     * Fixed at construction, so every helper instance opens the same store.
     */
    private String storeName;
}
