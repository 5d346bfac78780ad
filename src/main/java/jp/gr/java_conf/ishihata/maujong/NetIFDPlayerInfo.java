/*
 * Asks for a player name in a dialog and reports whether it was confirmed. DoModal builds and
 * shows the dialog and returns d_res. actionPerformed, run by the OK and Cancel buttons, sets
 * d_res and d_name and closes the dialog; getName then gives the entered name.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jp.gr.java_conf.ishihata.common.KDialog;

public class NetIFDPlayerInfo
    implements ActionListener
{
////////////////////////////////////////////////////////////////////////////////
// メンバー変数
////////////////////////////////////////////////////////////////////////////////
    private KDialog dlg;
    JTextField txt_name;
    private JButton btn_ok,btn_cancel;
    /**
     * Starts false and becomes true only when OK is pressed with a non-empty name.
     */
    private boolean d_res = false;
    private String  d_name = "";

////////////////////////////////////////////////////////////////////////////////
// DoModal
////////////////////////////////////////////////////////////////////////////////
    public boolean DoModal( Frame parent_dlg )
    {
        dlg = new KDialog( parent_dlg, "プレイヤー情報", true );
        dlg.setResizable( false );
        Container c = dlg.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        c.setLayout( gbl );

        JLabel label = new JLabel( "名前を入力してください。" ); 
        gbc.gridx = 0; gbc.gridy = 0;
        // The prompt spans all four columns, the name field spans three beside its one-column
        // label, and the two buttons below take two columns each.
        gbc.gridwidth = 4;
        gbl.setConstraints( label, gbc ); c.add( label );

        label = new JLabel( "名前" ); 
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbl.setConstraints( label, gbc ); c.add( label );
        txt_name = new JTextField( 10 );
        gbc.gridx = 1; gbc.gridwidth = 3;
        gbl.setConstraints( txt_name, gbc ); c.add( txt_name );

        btn_ok = new JButton( "OK" );
        btn_ok.addActionListener( this );
        gbc.gridy = 2; gbc.gridwidth = 2;
        gbc.gridx = 0; gbl.setConstraints( btn_ok, gbc );
        c.add( btn_ok );
        btn_cancel = new JButton( "キャンセル" );
        btn_cancel.addActionListener( this );
        gbc.gridx = 2; gbl.setConstraints( btn_cancel, gbc );
        c.add( btn_cancel );

        dlg.addWindowListener( new WindowAdapter()
        {
            // Focus moves to the name field once the window is shown, and the default button set
            // below lets Enter press OK.
            public void windowOpened( WindowEvent ev )
            { txt_name.requestFocus(); }
        } );
        dlg.getRootPane().setDefaultButton( btn_ok );

        dlg.pack();
        dlg.setLocationRelativeTo( parent_dlg );
        dlg.setVisible( true );
        
        // Holds whatever actionPerformed set before the dialog was hidden, or false if it was
        // closed any other way.
        return d_res;
    }

////////////////////////////////////////////////////////////////////////////////
// actionPerformed
////////////////////////////////////////////////////////////////////////////////
    public void actionPerformed( ActionEvent ev )
    {
        if( ev.getSource() == btn_ok )
        {
            d_name = txt_name.getText();
            // An empty name keeps the dialog open with an error and returns focus to the field,
            // leaving d_res unchanged. Whitespace-only text counts as non-empty.
            if( d_name.length() == 0 )
            {
                // 入力してください
                JOptionPane.showMessageDialog( dlg,
                    "名前を入力してください。",
                    "入力エラー", JOptionPane.ERROR_MESSAGE );
                txt_name.requestFocus();
                return;
            }
            d_res = true;
        }
        else d_res = false;
        dlg.setVisible( false );
        dlg.dispose();
    }

////////////////////////////////////////////////////////////////////////////////
// getName
////////////////////////////////////////////////////////////////////////////////
    public String getName(){ return d_name; }
}
