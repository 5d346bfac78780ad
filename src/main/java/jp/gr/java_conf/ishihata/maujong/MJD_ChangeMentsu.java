/*
 * Dialog for changing who controls each of the four seats. DoModal builds one combo box per seat.
 * Every box offers the same choices: index 0 means no change, then each AI class that can be
 * instantiated and reports itself exchangeable, then "Player" and "Remote" depending on
 * application flags. On OK, actionPerformed turns each selection into a Class, or null for no
 * change, and stores it at the matching seat, with positions rotated by kijun_plno. DoModal
 * returns true only when OK closed the dialog. getChangedMentsu then gives the per-seat array.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.gr.java_conf.ishihata.common.KDialog;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class MJD_ChangeMentsu implements ActionListener
{
    private MJ_App  m_app;
    private KDialog hdwnd		= null;
    private JLabel[]	lbls_player_ok		= new JLabel[4];
    private JLabel[]	lbls_player_name	= new JLabel[4];
	private JComboBox[]     cmbs_mentsu		= new JComboBox[4];
	JButton btn_ok;
	private JButton btn_cancel;
	private boolean	m_ret	= false;
    
	/**
	 * Indexed by seat number, not by on-screen position; a null entry means that seat is not
	 * changed.
	 */
	private Class[] mentsu		= new Class[4];
	/**
	 * For each position i, element k is the Class for item k of cmbs_mentsu[i]; the two are always
	 * filled together so the indices stay in step.
	 */
	private Vector[]   mentsu_list	= new Vector[4];     // 面子クラスのリスト

    public MJD_ChangeMentsu( MJ_App app )
    {
        m_app    = app;
    }

    /**
     * Holds meaningful values only after DoModal has returned true.
     */
    public Class[] getChangedMentsu()
    {
        return( mentsu );
    }
    
    public void actionPerformed( ActionEvent e )
    {
	    Object	src	= e.getSource();
	    if( src == btn_ok ) {
    	    for( int i=0; i<4; i++) 
    	    {
        	    int select      = cmbs_mentsu[i].getSelectedIndex();
            	// Position i maps to seat (i + kijun_plno) % 4. For example, with kijun_plno = 1
            	// the South box (i = 0) sets seat 1 and the West box (i = 3) sets seat 0, the same
            	// mapping SetPlayersName uses for the labels.
            	mentsu[(i+m_app.kijun_plno)%4] = (Class)mentsu_list[i].get(select);
        	}
        	m_ret   = true;
        	// Only hides the dialog; this lets the blocked setVisible call in DoModal return, and
        	// DoModal then disposes it.
        	hdwnd.setVisible( false );
        } else
        if( src == btn_cancel ) {
        	m_ret  = false;
        	hdwnd.setVisible(false);
		}
	}
	// モーダルダイアログの表示
	public boolean DoModal( Frame	frame )
    {
    	hdwnd	= new KDialog( frame, "面子変更", true );
    	hdwnd.setResizable( false );
		Container		frm	= hdwnd.getContentPane();
		GridBagLayout	gb0	= new GridBagLayout();
    	GridBagConstraints gbc0 = new GridBagConstraints();
		frm.setLayout( gb0 );

    	Container panel0 = new JPanel();
    	panel0.setLayout( new BorderLayout() );
		gbc0.gridy	= 0;
		gb0.setConstraints( panel0, gbc0	);
		frm.add( panel0 );

		// 南東北西各面子表示
		String[] directionStringArray	= { "South", "East", "North", "West" };
		GridBagConstraints gbc1	= new GridBagConstraints();
		for( int i=0; i<4; i++ )
	    {
			GridBagLayout gb1 = new GridBagLayout();
	    	Container panel1 = new Panel();
	    	panel1.setLayout( gb1 );
			panel0.add( panel1, directionStringArray[i]	);
	    	// 名前の前のＯＫラベル
			lbls_player_ok[i] = new JLabel( "-" );
			gbc1.gridx  = 0;
			// gridy must be reset on each pass because the combo box placement below leaves it at
			// 1.
			gbc1.gridy  = 0;
			gb1.setConstraints(lbls_player_ok[i], gbc1);
			panel1.add( lbls_player_ok[i] );
	    	// 名前表示ラベル
			lbls_player_name[i]	= new JLabel(  );
			gbc1.gridx  = 1;
			gb1.setConstraints(lbls_player_name[i], gbc1);
			panel1.add( lbls_player_name[i] );
	    	// 面子表示コンボボックス
			cmbs_mentsu[i] = new JComboBox();
			gbc1.gridy  = 1;
			gb1.setConstraints(cmbs_mentsu[i], gbc1);
			panel1.add( cmbs_mentsu[i] );
		}

        // ---- コンボボックスアイテムの設定 ----
	    for( int i=0; i<4; i++ ) 
	    {
	        mentsu_list[i]  = new Vector();
	    }
	    
	    // 変更しないを先頭にして登録。
	    // 変更しない以外すべて同じリスト
	    for( int i=0; i<4; i++ ) 
	    {
            cmbs_mentsu[i].setEnabled(true);
            cmbs_mentsu[i].addItem("変更");
            // The null at index 0 pairs with the first item and is what actionPerformed stores for
            // an unchanged seat.
            mentsu_list[i].add(null);
        }
        
        // ai_list に登録されている AI クラスのうち交換可能なものを追加
    	for( Enumeration e = m_app.ai_list.elements();
    	        e.hasMoreElements(); )
    	{
    	    Class aiclass	= (Class)e.nextElement();
    	    MJ_AI ai;
    	    try {
    	    	// A throwaway instance is created only to ask for its name and whether it can be
    	    	// exchanged; a class that fails to instantiate is left out of every box.
    	    	ai = (MJ_AI) aiclass.newInstance();
    	    } catch( Exception exc ) { continue; }
	        if( ai.isExchangeable() )
	        {
	            String name = ai.getName();
		        for( int i=0; i<4; i++ ) 
		        {
		            cmbs_mentsu[i].addItem(name);
    		        mentsu_list[i].add(aiclass);
    		    }
    		}
    	}
    	
    	for( int i=0; i<4; i++ ) 
    	{
    	    if( m_app.thisPlayer != null )
    	    {
	            cmbs_mentsu[i].addItem("Player");
    		    // The user and remote entries are added to every position, so several seats can be
    		    // given to them at once.
    		    mentsu_list[i].add(MJP_User.class);
    		}
    	    if( m_app.server_flag )
    	    {
	            cmbs_mentsu[i].addItem("Remote");
    		    mentsu_list[i].add(MJP_Remote.class);
    		}
    		// Every box starts on index 0, so pressing OK without touching anything stores null
    		// for all four seats.
    		cmbs_mentsu[i].setSelectedIndex(0);
    	}
		
		// ＯＫボタン・キャンセルボタンの作成
    	Container panel2 = new JPanel();
    	GridBagLayout gb2 = new GridBagLayout();
    	panel2.setLayout( gb2 );
    	gbc0.anchor = GridBagConstraints.NORTH;
		// gbc0.gridy is still 0 and gridx is the default RELATIVE, so the button panel goes to the
		// right of the seat panel, anchored at its top.
		gb0.setConstraints( panel2, gbc0	);
		frm.add( panel2 );

		GridBagConstraints gbc2 = new GridBagConstraints();
		// Fixing gridx at 0 while gridy stays RELATIVE stacks the buttons vertically, and the
		// horizontal fill makes them the same width.
		gbc2.gridx = 0;
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbc2.anchor = GridBagConstraints.NORTH;
		btn_ok = new JButton( "OK" );
		btn_ok.addActionListener( this );
		gb2.setConstraints( btn_ok, gbc2 );
		panel2.add( btn_ok );
		btn_cancel = new JButton( "キャンセル" );
		btn_cancel.addActionListener( this );
		gb2.setConstraints( btn_cancel, gbc2 );
		panel2.add( btn_cancel );
		
		
		// コメント
		JLabel	lbl3	= new JLabel("※面子の変更は次の捨て牌の後に反映されます。");
	   	gbc0.gridy  	= 1;
	   	// The note goes on row 1 and spans both columns of row 0.
	   	gbc0.gridwidth 	= 2;
		gb0.setConstraints( lbl3, gbc0	);
		frm.add( lbl3 );

		// ウインドウリスナ
		hdwnd.addWindowListener( new WindowAdapter()
		{
			public void windowOpened( WindowEvent e )
			{
				btn_ok.requestFocus();
			}
		});

		hdwnd.getRootPane().setDefaultButton( btn_ok );
        SetPlayersName();
		hdwnd.pack();
	    hdwnd.setLocationRelativeTo(frame);
		hdwnd.setVisible( true );
		// Reached only after the dialog is hidden, either by a button in actionPerformed or by
		// closing the window; in the latter case m_ret keeps its previous value.
		hdwnd.dispose();

		return( m_ret );
	}

    private boolean SetPlayersName()
    {
	    for( int i=0; i<4; i++ )
	    {
            // Uses the same rotation as actionPerformed, so each name label sits beside the box
            // for the same seat.
            int				dir	= (i+m_app.kijun_plno)%4;
		    MJ_Player		player = m_app.player[dir];
    		// 自動プレイヤーは名前を表示しない
    		if( player.auto_flag	!= 0)
    		{
    		    lbls_player_ok[i].setText("-");
    		    lbls_player_name[i].setText("");
    		} else
    		{
				lbls_player_ok[i].setText("o");
    		    lbls_player_name[i].setText( player.name );
    		}
	    }
	    // Always returns true; DoModal ignores the result.
	    return( true );
	}

}
