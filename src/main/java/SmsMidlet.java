/*
 * Collects a phone number and a message on a form, keeps both in the record store between runs,
 * and sends them through SmsSenderThread. The constructor loads records 1 to 3, or creates them in
 * a new store, and startApp fills the form only once. commandAction saves both fields on every
 * command before acting on it. A send starts the progress item's thread and the sender thread
 * together. Both share the midlet's fields and the progress item's running flag, and destroyApp
 * saves the fields again before exit.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public final class SmsMidlet extends MIDlet implements CommandListener
{
    Display display;
    public SmsMidlet() {
        store = new RecordStoreHelper();
        display = Display.getDisplay(this);
        phone = null;
        message = null;
        url = null;
        dot = ".";
        slash = "/";
        urlScheme = "http" + "://";
        authorHandle = "Tester";
        authorName = "Minh Khoa";
        capitalD = "D";
        letterH = "h";
        letterN = "n";
        letterG = "g";
        letterO = "o";
        dashA = "-";
        dashB = "-";
        letterI = "i";
        dashC = "-";
        letterP = "p";
        ticker = new Ticker("- Minh Khoa...Chu\u0301c ba\u0323n vui ve\u0309 !");
        sendCommand = new Command("- G\u01b0\u0309i -", Command.OK, 0);
        clearCommand = new Command("- X\u00f3a toa\u0300n b\u00f4\u0323 -", Command.ITEM, 0);
        infoCommand = new Command("- Th\u00f4ng tin -", Command.HELP, 2);
        backCommand = new Command("- Tr\u01a1\u0309 v\u00ea\u0300 -", Command.BACK, 1);
        mainForm    = new Form("... Minh Khoa ...");
        mainForm.setTicker(ticker);
        // The alert text is joined from the literal parts and several one-letter fields, in the
        // order written.
        infoAlert   = new Alert("- Th\u00f4ng tin -", new StringBuffer().append("... \u0110\u01b0\u01a1\u0323c ta\u0323o b\u01a1\u0309").append(letterI).append(" ").append(authorHandle).append(letterO).append(dashB).append(letterN).append(letterG).append(" ").append(authorName).append(dashC).append(letterN).append(letterH).append(" ").append(capitalD + letterI + dashA + letterP + "").append("-").toString(),null , AlertType.WARNING);
        store.open();
        // Record 1 only marks that the store was set up; in a new store the three added records
        // get IDs 1, 2 and 3, which are the IDs read here and written later.
        if(store.readString(1) != null)
        {
            phone = store.readString(2);
            // Record 2 holds raw bytes and record 3 a UTF record, matching how writeString and
            // writeUtf save them.
            message = store.readUtf(3);
        } else
        {
            store.addRecord("1");
            store.addRecord("+84");
            store.addRecord("...");
        }
        store.close();
        // On a first run phone and message are still null, so both fields start empty; they take
        // at most 30 and 132 characters.
        phoneField = new TextField(":- S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i -:", phone, 30, TextField.PHONENUMBER);
        messageField = new TextField(":- Tin nh\u0103\u0301n -:", message, 132, TextField.ANY);
    }

    public final void startApp()
    {
        // On resume the items are already owned by the form, and appending them again would throw,
        // so the screen shown before the pause stays.
        if(mainForm.size() > 0)
            return;
        // Item indexes are fixed by this order: 0 phone, 1 message, 2 status text, 3 progress bar,
        // 4 line break; later code replaces index 2 to show status.
        mainForm.append(phoneField);
        mainForm.append(messageField);
        mainForm.append("");
        mainForm.append(progressItem);
        mainForm.append("\n");
        mainForm.addCommand(clearCommand);
        mainForm.addCommand(infoCommand);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(backCommand);
        mainForm.setCommandListener(this);
        display.setCurrent(mainForm);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        store.open();
        store.writeString(2, phoneField.getString());
        store.writeUtf(3, messageField.getString());
        store.close();
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Both fields are stored before the command is checked, so any command, even info or back,
        // saves the current text.
        phone = phoneField.getString();
        message = messageField.getString();
        store.open();
        store.writeString(2, phone);
        store.writeUtf(3, message);
        store.close();
        if(command == sendCommand)
        {
            // The length is checked before normalizing, so "+84123" passes with six characters and
            // is sent as "0123".
            if(phone.length() >= 6)
            {
                phone = normalizePhone(phone);
                // Trimming comes after normalizing, so a number with leading spaces keeps its
                // "+84".
                phone = phone.trim();
                mainForm.setTitle("... Minh Khoa ...");
                mainForm.set(2, new StringItem(null, "- \u0110ang g\u01b0\u0309i tin nh\u0103\u0301n..."));
                // running is set before the threads start, so the progress loop doesn't end on its
                // first check; the sender thread clears it when done, and commandAction returns at
                // once.
                progressItem.running = true;
                new Thread(progressItem).start();
                (new SmsSenderThread(this)).start();
            } else
            {
                display.setCurrent(new Alert("Phone number", "Minh Khoa...Kh\u00f4ng \u0111\u01b0\u01a1\u0323c \u0111\u00e2u.Xem la\u0323i \u0111i ha !\n", null, AlertType.WARNING));
            }
        } else
        if(command == backCommand && displayable == resultForm)
        {
            display.setCurrent(mainForm);
            mainForm.set(2, new StringItem(null, "."));
            mainForm.setTitle("- G\u01b0\u0309i tin ti\u00ea\u0301p theo -");
        } else
        if(command == infoCommand)
            Display.getDisplay(this).setCurrent(infoAlert);
        else
        if(command == clearCommand)
        {
            messageField.setString("");
            phoneField.setString("");
        } else
        if(command == backCommand && displayable == mainForm)
            destroyApp(true);
    }

    // Replaces a leading "+84" country code with "0"
    private static String normalizePhone(String number)
    {
        String result;
        // For example "+84912345678" becomes "0912345678".
        if(number.startsWith("+84"))
        {
            result = "0";
            // Copies one character at a time from index 3, just past the prefix, so "+84" alone
            // becomes "0".
            for(int i = 3; i < number.length(); i++)
                result = result + number.substring(i, i + 1);
            return result;
        } else
        {
            return number;
        }
    }

    String url;
    String dot;
    String slash;
    String urlScheme;
    private String authorHandle;
    private String authorName;
    private String capitalD;
    String letterH;
    String letterN;
    String letterG;
    String letterO;
    private String dashA;
    private String dashB;
    String letterI;
    private String dashC;
    String letterP;
    /**
     * phone and message hold the last saved field text and are read by the sender thread;
     * response, remainingText and url are written by it.
     */
    String phone;
    String message;
    String response;
    String remainingText;
    /**
     * The single progress item, shown at index 3 and stopped by the sender thread.
     */
    ProgressItem progressItem = new ProgressItem(null);
    private Command sendCommand;
    Command backCommand;
    Command infoCommand;
    private Command clearCommand;
    private Ticker ticker;
    private TextField phoneField;
    private TextField messageField;
    private RecordStoreHelper store;
    private Alert infoAlert;
    Form mainForm;
    /**
     * Null until the sender thread builds it, which is why commandAction compares the displayable
     * against it.
     */
    Form resultForm;
}
