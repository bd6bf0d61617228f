/*
 * Launches SmsMidlet through MicroEmulator's headless launcher, gets hold of the instance through
 * MIDletBridge, fills the main form's two text fields directly and fires commands by their labels
 * through DisplayAccess. Screen and state changes are observed only by polling with waitFor.
 * Record stores live under HOME, which every test empties first, so input survives only across
 * launches within one test. The send tests also read the stub's standard output line by line to
 * see exactly what number and text reached it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs SmsMidlet the way the phone does, in MicroEmulator's headless mode, and presses its
 * commands through the emulator. The send tests start stubs/CarrierStub.java as the HTTP proxy.
 */
public final class SmsMidletTest
{
    /**
     * Command labels as the midlet sets them; press compares them with String.equals, so each must
     * match code point for code point, combining marks included.
     */
    static final String SEND = "- G\u01b0\u0309i -";
    static final String CLEAR = "- X\u00f3a toa\u0300n b\u00f4\u0323 -";
    static final String INFO = "- Th\u00f4ng tin -";
    static final String BACK = "- Tr\u01a1\u0309 v\u00ea\u0300 -";
    /**
     * Handed to the stub as the body of its ticker page; tickerIsLoadedAfterSend expects the main
     * form's ticker to become exactly this text.
     */
    static final String TICKER = "Tin m\u01a1\u0301i & vui";

    // The emulator reads user.home once, at its first launch, and keeps its record stores below it.
    static final File HOME = new File("target/home");

    /**
     * Only set by launchWithStub; tests that call launch alone leave it null, which stop checks.
     */
    Process stub;
    /**
     * Decoded as UTF-8, the same charset the stub encodes its output with, so accented message
     * text compares equal.
     */
    BufferedReader stubOutput;

    /**
     * HOME never changes, so after the emulator's first launch setting the property again does
     * nothing, and deleting the directory still empties the stores it already uses.
     */
    @Before
    public final void emptyStore()
    {
        System.setProperty("user.home", HOME.getPath());
        delete(HOME);
    }

    @After
    public final void stop() throws Exception
    {
        // After BACK exits the app, the current MIDlet is no longer this SmsMidlet, so destroyApp
        // is skipped for it.
        if(MIDletBridge.getCurrentMIDlet() instanceof SmsMidlet)
            MIDletBridge.getMIDletAccess().destroyApp(true);
        if(stub != null)
            stub.destroy();
    }

    @Test
    public final void startShowsMainForm() throws Exception
    {
        SmsMidlet midlet = launch();
        Form form = (Form)current(midlet);
        assertEquals("- Minh Khoa...Chu\u0301c ba\u0323n vui ve\u0309 !", form.getTicker().getString());
        assertEquals("", field(form, 0).getString());
        assertEquals("", field(form, 1).getString());
        // Commands are read in the order the emulator's UI holds them; the expected string below
        // fixes that order and keeps a trailing separator.
        Vector commands = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI();
        String labels = "";
        for(int i = 0; i < commands.size(); i++)
            labels += ((CommandUI)commands.elementAt(i)).getCommand().getLabel() + "|";
        assertEquals(CLEAR + "|" + SEND + "|" + BACK + "|" + INFO + "|", labels);
        // The phone calls startApp again when it resumes the paused app.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // The form must still hold five items after the second startApp.
        assertEquals(5, form.size());
    }

    @Test
    public final void shortNumberShowsAlertAndSendsNothing() throws Exception
    {
        final SmsMidlet midlet = launch();
        // Five digits, which the midlet rejects with the "Phone number" alert.
        type(midlet, "12345", "hello");
        press(midlet, SEND);
        waitFor(() -> current(midlet) instanceof Alert);
        assertEquals("Phone number", current(midlet).getTitle());
        // Nothing was started: the progress item is idle and the status item at index 2 is still
        // empty.
        assertFalse(midlet.progressItem.running);
        assertEquals("", ((StringItem)midlet.mainForm.get(2)).getText());
    }

    @Test
    public final void infoShowsAlert() throws Exception
    {
        final SmsMidlet midlet = launch();
        press(midlet, INFO);
        waitFor(() -> current(midlet) instanceof Alert);
        assertEquals(INFO, current(midlet).getTitle());
    }

    @Test
    public final void clearEmptiesBothFields() throws Exception
    {
        SmsMidlet midlet = launch();
        type(midlet, "0912345678", "hello");
        press(midlet, CLEAR);
        assertEquals("", field(midlet.mainForm, 0).getString());
        assertEquals("", field(midlet.mainForm, 1).getString());
    }

    @Test
    public final void lastInputIsRememberedOnNextLaunch() throws Exception
    {
        SmsMidlet midlet = launch();
        type(midlet, "0912345678", "Xin ch\u00e0o");
        press(midlet, INFO);
        // The second launch uses the same HOME, so the fields can only come back from the record
        // store written by the first instance.
        midlet = launch();
        assertEquals("0912345678", field(midlet.mainForm, 0).getString());
        assertEquals("Xin ch\u00e0o", field(midlet.mainForm, 1).getString());
    }

    @Test
    public final void backOnMainFormStoresAndExits() throws Exception
    {
        final SmsMidlet midlet = launch();
        type(midlet, "0912345678", "bye");
        press(midlet, BACK);
        // The emulator stops reporting this instance as current once the app has exited.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        SmsMidlet next = launch();
        assertEquals("0912345678", field(next.mainForm, 0).getString());
        assertEquals("bye", field(next.mainForm, 1).getString());
    }

    @Test
    public final void sendDeliversAndShowsResult() throws Exception
    {
        // Five free messages; after one send the stub reports four, which the first result line
        // checks.
        final SmsMidlet midlet = launchWithStub(5);
        String message = "Xin ch\u00e0o & h\u1eb9n g\u1eb7p";
        send(midlet, "+84912345678", message);
        // Read right after press returns, because press runs commandAction on this thread, so the
        // status is already set before the send finishes.
        assertEquals("- \u0110ang g\u01b0\u0309i tin nh\u0103\u0301n...", ((StringItem)midlet.mainForm.get(2)).getText());
        // The leading "+84" of the typed number reaches the stub as "0".
        assertEquals("SMS to 0912345678: " + message, stubLine());
        waitFor(() -> "K\u00ea\u0301t qua\u0309".equals(current(midlet).getTitle()));
        Form result = (Form)current(midlet);
        assertEquals("Ba\u0323n co\u0300n 4 tin nh\u0103\u0301n mi\u00ea\u0303n phi\u0301\n", ((StringItem)result.get(0)).getText());
        // Only the suffixes are checked: the number, and the message followed by ";".
        assertTrue(((StringItem)result.get(1)).getText().endsWith(":0912345678\n"));
        assertTrue(((StringItem)result.get(2)).getText().endsWith(":" + message + ";\n"));
        waitFor(() -> !midlet.progressItem.running);
    }

    @Test
    public final void tickerIsLoadedAfterSend() throws Exception
    {
        final SmsMidlet midlet = launchWithStub(5);
        send(midlet, "0912345678", "hi");
        waitFor(() -> TICKER.equals(midlet.mainForm.getTicker().getString()));
    }

    @Test
    public final void backFromResultShowsMainFormAgain() throws Exception
    {
        final SmsMidlet midlet = launchWithStub(5);
        sendAndGoBack(midlet, "0912345678", "hi");
        assertEquals(".", ((StringItem)midlet.mainForm.get(2)).getText());
        assertEquals("- G\u01b0\u0309i tin ti\u00ea\u0301p theo -", midlet.mainForm.getTitle());
    }

    @Test
    public final void onlyLeadingCountryCodeIsReplaced() throws Exception
    {
        final SmsMidlet midlet = launchWithStub(5);
        sendAndGoBack(midlet, "+84912345678", "a");
        assertEquals("SMS to 0912345678: a", stubLine());
        // "084..." does not start with "+84", so it must reach the stub unchanged.
        send(midlet, "0849123456", "b");
        assertEquals("SMS to 0849123456: b", stubLine());
    }

    @Test
    public final void failedSendAfterEarlierSendShowsFailureOnMainForm() throws Exception
    {
        final SmsMidlet midlet = launchWithStub(5);
        sendAndGoBack(midlet, "0912345678", "hi");
        stub.destroy();
        // Waiting for the process to end makes sure the port is closed, so the next send fails to
        // connect.
        stub.waitFor();
        send(midlet, "0912345678", "hi");
        waitFor(() -> !midlet.progressItem.running);
        // A screen change is queued on the event thread: let it run before looking.
        final boolean shown[] = new boolean[1];
        // The flag is an array element because the lambda may only capture effectively final
        // locals.
        Display.getDisplay(midlet).callSerially(() -> shown[0] = true);
        waitFor(() -> shown[0]);
        assertEquals(midlet.mainForm, current(midlet));
        assertEquals("- Kh\u00f4ng g\u01b0\u0309i \u0111\u01b0\u01a1\u0323c tin nh\u0103\u0301n -", ((StringItem)midlet.mainForm.get(2)).getText());
    }

    final SmsMidlet launchWithStub(int free) throws Exception
    {
        int port = freePort();
        // Runs the stub in the JDK's single-file source mode with port, free count and ticker as
        // arguments; stderr is inherited so stub errors show in the test output.
        stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/CarrierStub.java", String.valueOf(port), String.valueOf(free), TICKER).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        stubOutput = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        // The child JVM needs time to compile and bind, so connecting is retried until it accepts.
        waitFor(() ->
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                return true;
            }
            catch(IOException e)
            {
                return false;
            }
        });
        // Set before launch so the emulator's HTTP connections in this JVM go through the stub as
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return launch();
    }

    final String stubLine() throws Exception
    {
        // Waiting on ready() means a missing line fails through waitFor's timeout rather than
        // leaving readLine blocked.
        waitFor(() -> stubOutput.ready());
        return stubOutput.readLine();
    }

    static int freePort() throws IOException
    {
        // Port 0 lets the system choose a free port; getLocalPort still returns it after close.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    static void send(SmsMidlet midlet, String phone, String message)
    {
        type(midlet, phone, message);
        press(midlet, SEND);
    }

    // Sends, waits for the sender to finish, then goes back from the result to the main form.
    static void sendAndGoBack(final SmsMidlet midlet, String phone, String message) throws Exception
    {
        send(midlet, phone, message);
        waitFor(() -> !midlet.progressItem.running);
        press(midlet, BACK);
        waitFor(() -> current(midlet) == midlet.mainForm);
    }

    static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, so this handles both, and a
        // missing HOME too; children go first because File.delete fails on a non-empty directory.
        File children[] = file.listFiles();
        for(int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    static SmsMidlet launch() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        // A relaunch in the same JVM could otherwise return the previous instance, so the wait
        // below accepts only a different one.
        final Object before = MIDletBridge.getCurrentMIDlet();
        // File-based record stores under user.home; the system class loader is the one that loaded
        // this test, so the cast below sees the same SmsMidlet class.
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "SmsMidlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof SmsMidlet && MIDletBridge.getCurrentMIDlet() != before);
        final SmsMidlet midlet = (SmsMidlet)MIDletBridge.getCurrentMIDlet();
        // The MIDlet becomes current before its main form is shown, so the title is awaited as
        // well.
        waitFor(() -> current(midlet) instanceof Form && "... Minh Khoa ...".equals(current(midlet).getTitle()));
        return midlet;
    }

    static Displayable current(SmsMidlet midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static TextField field(Form form, int index)
    {
        // Index 0 holds the phone number and 1 the message; index 2 is the status StringItem read
        // elsewhere.
        return (TextField)form.get(index);
    }

    static void type(SmsMidlet midlet, String phone, String message)
    {
        // Sets the text directly with no key events; the midlet reads the fields only when a
        // command fires.
        field(midlet.mainForm, 0).setString(phone);
        field(midlet.mainForm, 1).setString(message);
    }

    static void press(SmsMidlet midlet, String label)
    {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Only commands on the current screen are searched, so asking for SEND while an alert is
        // up ends in the AssertionError below.
        Vector commands = access.getCurrentUI().getCommandsUI();
        for(int i = 0; i < commands.size(); i++)
        {
            CommandUI command = (CommandUI)commands.elementAt(i);
            if(command.getCommand().getLabel().equals(label))
            {
                // Runs the midlet's handler synchronously on the calling thread, with the current
                // displayable as source.
                access.commandAction(command.getCommand(), access.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms for up to 10 seconds; an exception from the condition propagates at
        // once instead of being retried.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
