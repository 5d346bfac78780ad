/*
 * Runs a small non-modal chat dialog. Its top row holds a toggle button, a text field and a send
 * button, and a collapsible panel below holds ten stored phrases, each with a Set button. Create
 * builds the dialog, packs it, then switches the content pane to no layout and cuts five button
 * rows off its height so it opens collapsed. actionPerformed handles every button: the toggle
 * flips appear_flag and resizes the dialog, a phrase button reuses the send path through btn_ok,
 * and Set stores the typed text. The phrase texts live in serifus, which GetSerifus and SetSerifus
 * copy in and out.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.gr.java_conf.ishihata.common.KDialog;

public class MJD_Chat
        implements ActionListener
{
    KDialog hdwnd = null;
    JButton btn_appear;
    JTextField txt_chat;
    private JButton btn_ok;
    private JButton btns_set[] = new JButton[10];
    JButton btns_serifu[] = new JButton[10];
    private GridBagLayout paneLayout = null;
    MJ_App m_app = null;
    boolean appear_flag = false;
    private String serifus[] = new String[10];

    /**
     * Identifies the button by reference. The phrase loop at the end runs only when neither btn_ok
     * nor btn_appear matched.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if(source == btn_ok)
        {
            // Sending quietly does nothing without a network link, without a current player, for a
            // non-local player or for empty text, and the typed text then stays in the field.
            if(m_app.netIF == null)
                return;
            if(m_app.thisPlayer == null)
                return;
            if(!m_app.thisPlayer.IsLocalPlayer())
                return;
            String text = txt_chat.getText();
            if(text.length() <= 0)
                return;
            String message = "";
            // Player numbers above 3 may chat only when nozokichat_ok is set, and their name is
            // prefixed. For example, player 4 named "A" typing "hi" sends "(A) : hi".
            if(m_app.thisPlayer.player_no > 3)
            {
                if(!m_app.nozokichat_ok)
                    return;
                message = "(" + m_app.thisPlayer.name + ") : ";
            }
            message = message + text;
            m_app.SendChatMessage(m_app.thisPlayer.player_no, message);
            m_app.iface.snd_fukidashi(m_app.thisPlayer.basho_no);
            txt_chat.setText("");
            return;
        }
        if(source == btn_appear)
        {
            appear_flag = !appear_flag;
            Rectangle rectangle = hdwnd.getBounds();
            int rowHeight = btns_serifu[0].getHeight();
            int width = rectangle.width;
            int height = rectangle.height;
            // the preset buttons take five rows
            int delta = rowHeight * 5;
            // With a row height of 20 the dialog grows or shrinks by 100 pixels, keeping its
            // top-left corner.
            height = appear_flag ? height + delta : height - delta;
            hdwnd.setBounds(rectangle.x, rectangle.y, width, height);
            for(int j = 0; j < 10; j++)
            {
                btns_serifu[j].setEnabled(appear_flag);
                btns_set[j].setEnabled(appear_flag);
            }

            btn_appear.setText(appear_flag ? "\u2191" : "\u2193");
            if(appear_flag)
                btns_serifu[0].requestFocus();
            else
                txt_chat.requestFocus();
            // Create left the content pane with no layout, so expanding restores the grid layout
            // and packs again to lay out the phrase rows.
            if(appear_flag)
            {
                hdwnd.getContentPane().setLayout(paneLayout);
                hdwnd.pack();
            }
            return;
        }
        for(int index = 0; index < 10; index++)
            if(source == btns_serifu[index])
            {
                // A phrase is sent by putting it in the field and clicking btn_ok, so it passes
                // the same checks and the field is cleared only if the send goes through.
                String serifu = btns_serifu[index].getText();
                txt_chat.setText(serifu);
                btn_ok.doClick();
                return;
            }
            else
            if(source == btns_set[index])
            {
                // Set copies the field text into slot index, both on the button and in serifus, so
                // GetSerifus returns it.
                String serifu = txt_chat.getText();
                btns_serifu[index].setText(serifu);
                txt_chat.setText("");
                serifus[index] = serifu;
                return;
            }

    }

    /**
     * Applies the resize, enabling and focus for the current appear_flag without flipping it. Each
     * call changes the height by five rows from the current bounds, so two calls with the same
     * flag move it twice.
     */
    private void setComponentLocations()
    {
        Rectangle rectangle = hdwnd.getBounds();
        int rowHeight = btns_serifu[0].getHeight();
        int width = rectangle.width;
        int height = rectangle.height;
        int delta = rowHeight * 5;
        height = appear_flag ? height + delta : height - delta;
        hdwnd.setBounds(rectangle.x, rectangle.y, width, height);
        for(int index = 0; index < 10; index++)
        {
            btns_serifu[index].setEnabled(appear_flag);
            btns_set[index].setEnabled(appear_flag);
        }

        btn_appear.setText(appear_flag ? "\u2191" : "\u2193");
        if(appear_flag)
            btns_serifu[0].requestFocus();
        else
            txt_chat.requestFocus();
        if(appear_flag)
        {
            hdwnd.getContentPane().setLayout(paneLayout);
            hdwnd.pack();
        }
    }

    /**
     * x and y are relative to the frame's content pane: the dialog is centred on x with its bottom
     * edge at y. For example, content at screen (100,50), x=300, y=400, width 400, height 60 gives
     * bounds at (200,390). The frame must be showing, since getLocationOnScreen throws otherwise.
     * Always returns true.
     */
    public boolean Create(JFrame frame, int x, int y)
    {
        hdwnd = new KDialog(frame, "\u5439\u304D\u51FA\u3057", false);
        hdwnd.setResizable(false);
        hdwnd.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e)
            {
                // Closing is passed to the app's interface, not handled here.
                m_app.iface.ShowChatWindow();
            }

        });
        Container container = hdwnd.getContentPane();
        paneLayout = new GridBagLayout();
        GridBagConstraints paneConstraints = new GridBagConstraints();
        container.setLayout(paneLayout);
        Container inputPanel = new JPanel();
        paneConstraints.gridx = 0;
        paneConstraints.weightx = 1.0;
        paneConstraints.fill = GridBagConstraints.BOTH;
        paneLayout.setConstraints(inputPanel, paneConstraints);
        container.add(inputPanel);
        GridBagLayout inputLayout = new GridBagLayout();
        GridBagConstraints itemConstraints = new GridBagConstraints();
        inputPanel.setLayout(inputLayout);
        btn_appear = new JButton("\u2193");
        btn_appear.addActionListener(this);
        // itemConstraints is reused for every item, so each change to fill, gridx or weightx
        // carries on to later components until it is set again.
        itemConstraints.gridy = 0;
        inputLayout.setConstraints(btn_appear, itemConstraints);
        inputPanel.add(btn_appear);
        txt_chat = new JTextField(30);
        txt_chat.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e)
            {
                int keyCode = e.getKeyCode();
                // Down opens the phrase panel, or moves focus to the first phrase if it is already
                // open. Up hands focus back to the owner window.
                if(keyCode == KeyEvent.VK_DOWN)
                {
                    if(!appear_flag)
                        btn_appear.doClick();
                    else
                        btns_serifu[0].requestFocus();
                } else
                if(keyCode == KeyEvent.VK_UP)
                    hdwnd.getParent().requestFocus();
            }

        });
        itemConstraints.fill = GridBagConstraints.HORIZONTAL;
        inputLayout.setConstraints(txt_chat, itemConstraints);
        inputPanel.add(txt_chat);
        btn_ok = new JButton("\u9001\u4FE1");
        btn_ok.addActionListener(this);
        itemConstraints.fill = GridBagConstraints.NONE;
        inputLayout.setConstraints(btn_ok, itemConstraints);
        inputPanel.add(btn_ok);
        Container serifuPanel = new JPanel();
        paneLayout.setConstraints(serifuPanel, paneConstraints);
        container.add(serifuPanel);
        GridBagLayout serifuLayout = new GridBagLayout();
        serifuPanel.setLayout(serifuLayout);
        // Each row of preset buttons is placed below the one before.
        itemConstraints.gridy = GridBagConstraints.RELATIVE;
        for(int k = 0; k < 10; k++)
        {
            // A tiny preferred size means the grid's fill and weight set the phrase button's width
            // rather than its label.
            btns_serifu[k] = new JButton(serifus[k]) {

                public Dimension getPreferredSize()
                {
                    return new Dimension(33, 11);
                }

            };
            btns_serifu[k].addActionListener(this);
            btns_set[k] = new JButton("Set");
            btns_set[k].addActionListener(this);
            // the dialog starts collapsed, so the presets start disabled as btn_appear leaves them
            btns_serifu[k].setEnabled(false);
            btns_set[k].setEnabled(false);
        }

        // Each pass builds one row: Set buttons in columns 0 and 3 with the phrase buttons l and
        // l+1 between them in columns 1 and 2, which stretch. Ten buttons of each kind give five
        // rows.
        for(int l = 0; l < 10; l += 2)
        {
            itemConstraints.gridx = 0;
            itemConstraints.fill = GridBagConstraints.NONE;
            itemConstraints.weightx = 0.0;
            serifuLayout.setConstraints(btns_set[l], itemConstraints);
            serifuPanel.add(btns_set[l]);
            itemConstraints.gridx = 3;
            serifuLayout.setConstraints(btns_set[l + 1], itemConstraints);
            serifuPanel.add(btns_set[l + 1]);
            itemConstraints.gridx = 1;
            itemConstraints.fill = GridBagConstraints.BOTH;
            itemConstraints.weightx = 1.0;
            serifuLayout.setConstraints(btns_serifu[l], itemConstraints);
            serifuPanel.add(btns_serifu[l]);
            itemConstraints.gridx = 2;
            serifuLayout.setConstraints(btns_serifu[l + 1], itemConstraints);
            serifuPanel.add(btns_serifu[l + 1]);
        }

        hdwnd.addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent e)
            {
                txt_chat.requestFocus();
            }

        });
        // Enter in the dialog triggers btn_ok.
        hdwnd.getRootPane().setDefaultButton(btn_ok);
        hdwnd.pack();
        // After pack the components keep the positions the grid gave them. With no layout, cutting
        // the height below simply clips the phrase rows instead of squeezing them.
        container.setLayout(null);
        // start collapsed: hide the five rows of preset buttons
        Rectangle rectangle = hdwnd.getBounds();
        int rowHeight = btns_serifu[0].getHeight();
        int width = rectangle.width;
        int height = rectangle.height - rowHeight * 5;
        Point point = frame.getContentPane().getLocationOnScreen();
        hdwnd.setBounds(point.x + x - width / 2, point.y + y - height, width, height);
        hdwnd.setVisible(true);
        // Matches the collapsed size just set, so the first toggle expands.
        appear_flag = false;
        return true;
    }

    public MJD_Chat(MJ_App app)
    {
        m_app = app;
        // Slots start empty, not null, so the buttons built in Create and the copies in GetSerifus
        // have text.
        for(int i = 0; i < 10; i++)
            serifus[i] = "";

    }

    public void dispose()
    {
        if(hdwnd != null)
        {
            hdwnd.setVisible(false);
            hdwnd.dispose();
            hdwnd = null;
        }
        // Clears the app's reference so it can tell the dialog is gone, even if Create never ran.
        m_app.dlgChat = null;
    }

    public String[] GetSerifus()
    {
        // Returns new strings, so callers cannot share the stored array.
        String result[] = new String[10];
        for(int i = 0; i < 10; i++)
            result[i] = new String(serifus[i]);

        return result;
    }

    /**
     * Needs Create to have run, because it also relabels the buttons, and newSerifus must hold at
     * least ten entries.
     */
    public boolean SetSerifus(String newSerifus[])
    {
        for(int i = 0; i < 10; i++)
        {
            serifus[i] = newSerifus[i];
            btns_serifu[i].setText(newSerifus[i]);
        }

        return true;
    }

    public void setFocus()
    {
        hdwnd.requestFocus();
    }

}
