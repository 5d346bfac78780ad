/*
 * Holds a read-only scrolling log of chat lines in a non-modal dialog. Create builds the dialog
 * only when a network link exists and does not show it, so Show controls visibility. PutLine and
 * Show return false until Create has built the dialog.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.gr.java_conf.ishihata.common.KDialog;

public class MJD_ChatLog
{
    private KDialog hdwnd;
    private JTextArea txt_log;
    MJ_App m_app;

    public MJD_ChatLog(MJ_App app)
    {
        m_app = app;
    }

    public boolean isShown()
    {
        if(hdwnd == null)
            return false;
        else
            return hdwnd.isVisible();
    }

    /**
     * Appends one line followed by a newline. Before Create the line is dropped and false is
     * returned.
     */
    public boolean PutLine(String s)
    {
        if(txt_log == null)
        {
            return false;
        } else
        {
            txt_log.append(s);
            txt_log.append("\n");
            return true;
        }
    }

    public boolean Create(Frame frame, int x, int y)
    {
        // With no network link, no dialog or text area is built, so later PutLine and Show calls
        // return false.
        if(m_app.netIF == null)
            return false;
        hdwnd = new KDialog(frame, "\u5439\u304D\u51FA\u3057\u30ED\u30B0", false);
        hdwnd.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e)
            {
                // Closing is passed to the app's interface, not handled here.
                m_app.iface.ShowChatLogWindow();
            }

        });
        Container container = hdwnd.getContentPane();
        txt_log = new JTextArea(10, 30);
        txt_log.setEditable(false);
        container.add(new JScrollPane(txt_log));
        hdwnd.pack();
        hdwnd.setLocationRelativeTo(frame);
        return true;
    }

    public void dispose()
    {
        if(hdwnd != null)
        {
            hdwnd.setVisible(false);
            hdwnd.dispose();
            hdwnd = null;
        }
        // Clears the app's reference whether or not a dialog existed.
        m_app.dlgChatLog = null;
    }

    public boolean PutChatMessage(MJ_Player player, String s)
    {
        // Always reports true, even when PutLine dropped the line.
        PutLine(player.name + " : " + s);
        return true;
    }

    public boolean Show(boolean visible)
    {
        if(hdwnd == null)
        {
            return false;
        } else
        {
            hdwnd.setVisible(visible);
            return true;
        }
    }
}
