/*
 * Shows a line of red bar characters that grows while work runs elsewhere. run loops on its own
 * thread until the shared volatile running flag is cleared, adding bars to text, sleeping 200 ms
 * and calling repaint. paint then draws the current text at the item's top-left corner.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public final class ProgressItem extends CustomItem implements Runnable
{

    public final void paint(Graphics graphics, int width, int height)
    {
        graphics.setColor(255, 0, 0);
        graphics.drawString(text, 5, 5, Graphics.TOP | Graphics.LEFT);
    }


    public final int getMinContentWidth()
    {
        return 128;
    }


    public final int getMinContentHeight()
    {
        return 40;
    }


    public final int getPrefContentWidth(int height)
    {
        return 128;
    }


    public final int getPrefContentHeight(int width)
    {
        return 40;
    }

    public final void run()
    {
        int i = 2;
        do
        {
            if(!running)
                break;
            // Each pass adds i-1 bars on top of the earlier text, so the text goes from 1 to 3, 6,
            // 10 and up to 45 bars; when i passes 10 it drops back to one bar, and the next pass
            // with i at 1 adds none.
            for(int j = 1; j < i; j++)
                text += "|";

            i++;
            if(i > 10)
            {
                i = 1;
                text = "|";
            }
            try
            {
                Thread.sleep(200L);
            }
            catch(InterruptedException exception) { }
            repaint();
        } while(true);
    }

    /**
     * Set by the midlet and cleared by the sender thread while run reads it, hence volatile;
     * clearing it stops the loop at its next check, after one more sleep and repaint.
     */
    volatile boolean running;
    private String text;

    public ProgressItem(String s)
    {
        super(null);
        text = "";
    }
}
