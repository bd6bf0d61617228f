/*
 * Does the network side of one send on its own thread, reading and writing its owner's fields.
 * Three HTTP requests run in a fixed order: a GET of the form page, a POST to the same URL, and a
 * GET of ticker text. The result screen is built between the POST and the last GET. The local form
 * variable tracks which screen is current, so the shared end of run shows it and stops the
 * progress item whether or not a step failed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 * Reads the remaining free-message count from the form page, posts the form, shows the result,
 * then loads ticker text. Any exception skips every later step, and one before the result screen
 * is shown leaves the main form with a failure note.
 */
final class SmsSenderThread extends Thread
{
    SmsSenderThread(SmsMidlet midlet)
    {
        owner = midlet;
    }

    public final void run()
    {
        // The screen shown at the end: the main form until the result screen is complete.
        Form form = owner.mainForm;
        try
        {
            owner.url = owner.urlScheme + "wap.viettelmobile.com.vn" + owner.slash + "wp/vi/" + "tai-khoan/0/0/gui-tin-nhan-sms.htm";
            // true requests timeout exceptions.
            HttpConnection httpconnection = (HttpConnection)Connector.open(owner.url, Connector.READ_WRITE, true);
            InputStream inputstream = httpconnection.openInputStream();
            StringBuffer stringbuffer = new StringBuffer();
            int c = 0;
            // Each byte is cast to one char, so multi-byte UTF-8 text turns into several chars,
            // while the ASCII markers searched below still match.
            do
            {
                if((c = inputstream.read()) == -1)
                    break;
                stringbuffer.append((char)c);
            } while(true);
            inputstream.close();
            httpconnection.close();
            owner.response = new String(stringbuffer);
            // Extracts the remaining free message count from the page
            int marker = owner.response.indexOf("(B");
            // For a page holding "(Bxn yn 5 tin ", the first "n " is at 3 and the second at 6, the
            // text runs to " tin " at 9, and the count read is "5"; if " tin " is missing,
            // afterCount is -1, substring throws and nothing is posted.
            int firstWordEnd = owner.response.indexOf("n ", marker);
            int beforeCount = owner.response.indexOf("n ", firstWordEnd + 2);
            int afterCount = owner.response.indexOf(" tin ", beforeCount);
            owner.remainingText = owner.response.substring(beforeCount + 2, afterCount);
            // A new connection is opened because each HttpConnection carries one request.
            httpconnection = (HttpConnection)Connector.open(owner.url, Connector.READ_WRITE, true);
            // Phone and message go through urlEncode; the submit value is added as it stands and
            // becomes UTF-8 only with the whole body on the next line.
            String body = "idIsCharge=0&idMsisdn=" + urlEncode(owner.phone) + "&" + "idContent" + "=" + urlEncode(owner.message) + "&" + "submit" + "=G\u1EEDi tin nh\u1EAFn";
            byte bytes[] = body.getBytes("UTF-8");
            // Method and headers must be set before openOutputStream, which moves the connection
            // out of its setup state.
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("User-Agent", "Opera/9.0");
            httpconnection.setRequestProperty("Content-Language", "vi-VN");
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream outputstream = httpconnection.openOutputStream();
            outputstream.write(bytes);
            outputstream.close();
            // Asking for the response code makes the request go out and the reply come back; the
            // code's value doesn't change what follows.
            httpconnection.getResponseCode();
            httpconnection.close();
            owner.resultForm = new Form("K\u00ea\u0301t qua\u0309");
            // The count shown is the count read before sending minus one, so a page showing 5
            // leads to 4. Non-numeric text throws before the result screen is shown.
            int remaining = Integer.parseInt(owner.remainingText.trim());
            remaining--;
            owner.resultForm.append("Ba\u0323n co\u0300n ".concat(String.valueOf(remaining)).concat(" tin nh\u0103\u0301n mi\u00ea\u0303n phi\u0301\n"));
            owner.resultForm.addCommand(owner.backCommand);
            owner.resultForm.append("\u0110a\u0303 g\u01b0\u0309i tin nh\u0103\u0301n t\u01a1\u0301i s\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i :".concat(String.valueOf(owner.phone)).concat("\n"));
            owner.resultForm.append(" v\u01a1\u0301i n\u00f4\u0323i dung :".concat(String.valueOf(owner.message)).concat(";\n"));
            owner.resultForm.addCommand(owner.infoCommand);
            owner.resultForm.setCommandListener(owner);
            Display.getDisplay(owner).setCurrent(owner.resultForm);
            // form switches only after the result screen is shown, so a failed ticker request no
            // longer writes the failure note on the main form.
            form = owner.resultForm;
            owner.url = owner.urlScheme + "ticker.example" + owner.slash + "tk" + owner.dot + "php";
            httpconnection = (HttpConnection)Connector.open(owner.url, Connector.READ_WRITE, true);
            InputStream tickerStream = httpconnection.openInputStream();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];
            int length;
            while((length = tickerStream.read(buffer)) != -1)
                bytearrayoutputstream.write(buffer, 0, length);
            tickerStream.close();
            httpconnection.close();
            // Decoded as UTF-8, unlike the form page; the ticker goes on the main form and shows
            // when the user goes back.
            owner.response = new String(bytearrayoutputstream.toByteArray(), "UTF-8");
            if(owner.response != null)
                owner.mainForm.setTicker(new Ticker(owner.response));
        }
        catch(Exception exception)
        {
            if(form == owner.mainForm)
                owner.mainForm.set(2, new StringItem(null, "- Kh\u00f4ng g\u01b0\u0309i \u0111\u01b0\u01a1\u0323c tin nh\u0103\u0301n -"));
        }
        // Shows whichever screen form names, then clears running so the progress loop ends.
        owner.display.setCurrent(form);
        owner.progressItem.running = false;
    }

    /**
     * Percent-encodes the UTF-8 bytes of s: letters, digits and "-", "_", ".", "*" stay as they
     * are, a space becomes "+", and any other byte becomes "%" and two uppercase hex digits, so "a
     * b/" gives "a+b%2F"; String.valueOf turns null into "null".
     */
    private static String urlEncode(String s) throws java.io.UnsupportedEncodingException
    {
        byte bytes[] = String.valueOf(s).getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for(int n = 0; n < bytes.length; n++)
        {
            // Masking with 0xff makes bytes above 127 positive, so a byte of -61 becomes 195 and
            // encodes as "%C3" instead of breaking the hex lookup.
            int c = bytes[n] & 0xff;
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*')
                sb.append((char)c);
            else
            if(c == ' ')
                sb.append('+');
            else
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xf));
        }
        return sb.toString();
    }

    private SmsMidlet owner;
}
