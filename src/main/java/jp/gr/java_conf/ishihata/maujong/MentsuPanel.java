/*
 * Lets the user assign a player type to each of four seats and choose a stored user player, then
 * writes those choices back into the caller's array and this panel's public fields. setMentsu must
 * run before anything else: it stores the dialog, the AI class list, the seat array and the
 * user-player list, fills the four combo boxes and the list, and only then attaches the item
 * listeners. Clicks go through actionPerformed and combo changes through itemStateChanged. Both
 * call setEnableServerClient to keep the server, client and auto-shuffle boxes consistent with the
 * seats. updateMentsu reads the widgets back into mentsu, usd_fname and the three flags.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class MentsuPanel
    extends JPanel
    implements ActionListener, ItemListener
{
////////////////////////////////////////////////////////////////////////////////
// メンバー変数
////////////////////////////////////////////////////////////////////////////////
    private Dialog      parent_dlg;                     // 親ダイアログ
// 面子
    private JComboBox[] cmb_mentsu = new JComboBox[4];  // 面子の選択
    /**
     * Info button per seat; actionPerformed matches it by array index against the event source to
     * find which combo to read.
     */
    private JButton[]   btn_info = new JButton[4];      // 面子の情報
    private JList lst_user_player;                      // ユーザープレイヤー
    /**
     * Holds element 0 (the display name) of each user_player_list entry in the same order, so a
     * list index also indexes user_player_list.
     */
    private DefaultListModel lstmdl_user_player;        // ユーザープレイヤー

    private JButton btn_player_info;                    // ユーザープレイヤーの情報

// シャッフル
    private JButton btn_shufl;                  // シャッフル
    private JCheckBox cb_autoshufl;             // シャッフル

// サーバーとクライアント
    private JCheckBox cb_server;                // サーバー
    private JCheckBox cb_client;                // クライアント

    private JButton btn_player_manage;         // ユーザープレイヤーの管理

    /**
     * Seat classes shared with the caller: setMentsu reads them to preselect the combos, and
     * updateMentsu overwrites them in place in the same array.
     */
    private Class[] mentsu;                     // データ
    private Vector ai_list;                     // ai list
    /**
     * Each entry is a String array: element 0 is the display name and element 1 the player-data
     * file name.
     */
    private Vector user_player_list;            // user player list
    /**
     * Public results read after updateMentsu. setMentsu sets usd_fname and the server and client
     * flags, but leaves autoshufl_flag as it was and uses it to preset the checkbox.
     */
    public  String  usd_fname = null;           // user player ファイル名 
    public  boolean autoshufl_flag = false;     // シャッフルフラグ
    public  boolean server_flag = false;        // サーバーフラグ
    public  boolean client_flag = false;        // クライアントフラグ

////////////////////////////////////////////////////////////////////////////////
// コンストラクタ
////////////////////////////////////////////////////////////////////////////////
    public MentsuPanel()
    {
        // レイアウトを設定
        setLayout( new BorderLayout() );

        // コンポーネントの作成
        Dimension d;
        for( int i = 0; i < 4; i++ )
        {
            cmb_mentsu[ i ] = new JComboBox();
            cmb_mentsu[ i ].addItemListener( this );
            d = cmb_mentsu[ i ].getMinimumSize();
            // The same width of 150 is used as minimum, maximum and preferred size, so all four
            // combos line up whatever the length of their item text.
            d.width = 150;
            cmb_mentsu[ i ].setMinimumSize( d );
            cmb_mentsu[ i ].setMaximumSize( d );
            cmb_mentsu[ i ].setPreferredSize( d );
            btn_info[ i ] = new JButton( "情報" );
            btn_info[ i ].addActionListener( this );
        }

// シャッフル
        btn_shufl = new JButton( "シャッフル" );
        btn_shufl.addActionListener( this );
        cb_autoshufl = new JCheckBox( "自動シャッフル" );

// サーバーとクライアント
        cb_server = new JCheckBox( "サーバ" );
        cb_client = new JCheckBox( "クライアント" );
        // These use action listeners, not item listeners, so only user clicks run the
        // mutual-exclusion code; programmatic setSelected calls fire no ActionEvent.
        cb_server.addActionListener( this );
        cb_client.addActionListener( this );

        {
            Container panel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            panel.setLayout( gbl );
            // Both boxes get the same gridx, so they stack vertically in one left-aligned column.
            gbc.anchor = gbc.WEST;
            gbc.gridx = 0;
            gbl.setConstraints( cb_server, gbc );
            panel.add(  cb_server );
            gbl.setConstraints( cb_client, gbc );
            panel.add(  cb_client );

            add( panel, "West" );
        }

// 面子の情報
        {
            Container panel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            panel.setLayout( gbl );
            gbc.gridx = 0;
            for( int i = 0; i < 4; i++ )
            {
                gbl.setConstraints( cmb_mentsu[ i ], gbc );
                panel.add(          cmb_mentsu[ i ] );
            }
            gbc.insets = new Insets( 4, 4, 4, 4 );
            gbl.setConstraints( btn_shufl, gbc );    panel.add( btn_shufl );
            gbl.setConstraints( cb_autoshufl, gbc ); panel.add( cb_autoshufl );
            gbc.insets = new Insets( 0, 0, 0, 0 );
            // Column 1 starts again at the top, so info button i sits on the same row as combo i.
            gbc.gridx = 1;
            for( int i = 0; i < 4; i++ )
            {
                gbl.setConstraints( btn_info[ i ], gbc );
                panel.add(          btn_info[ i ] );
            }

            add( panel, "Center" );
        }

// ユーザープレイヤーの情報
        {
            JPanel panel = new JPanel();
            panel.setBorder( new TitledBorder( "ユーザープレイヤー" ) );
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            panel.setLayout( gbl );
            lstmdl_user_player = new DefaultListModel();
            lst_user_player = new JList( lstmdl_user_player );
            lst_user_player.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            gbc.fill = gbc.BOTH;
            gbc.gridx = 0;        gbc.gridy = 0;
            gbl.setConstraints( lst_user_player, gbc );
            JScrollPane pane = new JScrollPane( lst_user_player );
            pane.getViewport().setPreferredSize( new Dimension( 150, 180 ) );
            panel.add(          pane );

            btn_player_info = new JButton( "プレーヤーの情報" );
              gbc.gridy = 1;
            gbl.setConstraints( btn_player_info, gbc );
            panel.add(          btn_player_info );

            btn_player_manage = new JButton( "プレイヤーの管理" );
              gbc.gridy = 2;
            gbl.setConstraints( btn_player_manage, gbc );
            panel.add(          btn_player_manage );

            add( panel, "East" );
        }

        btn_player_info.addActionListener( this );
        btn_player_manage.addActionListener( this );
    }

////////////////////////////////////////////////////////////////////////////////
// actionPerformed
////////////////////////////////////////////////////////////////////////////////
    public void actionPerformed( ActionEvent ev )
    {
        Object src = ev.getSource();
        if( src == btn_player_info )
        {
            showUserPlayerInfo();
        }
        else if( src == btn_player_manage )
        {
            // Passes this panel's own vector and list model, so whatever that dialog changes in
            // them is what this list shows and what showUserPlayerInfo indexes.
            new MJD_PlayerManage().DoModal( parent_dlg, user_player_list, lstmdl_user_player );
        }
        else if( src == btn_shufl )
        {
            shuflPlayer();
        }
        else if( src == cb_server )
        {
            // Checking one of server or client clears the other. Unchecking leaves both off,
            // although setEnableServerClient may turn server back on if a seat is Remote.
            if( cb_server.isSelected() ) cb_client.setSelected( false );
            setEnableServerClient();
        }
        else if( src == cb_client )
        {
            if( cb_client.isSelected() ) cb_server.setSelected( false );
            setEnableServerClient();
        }
        else for( int i = 0; i < 4; i++ )
        {
            if( src == btn_info[ i ] )
            {
                int n = cmb_mentsu[ i ].getSelectedIndex();
                // Index -1 means no selection and index ai_list.size() is Remote, which has no
                // info, so both do nothing.
                if( n >= 0 && n != ai_list.size() )
                {
                    // Indexes past Remote are Player, which only seat 0 offers; its info is that
                    // of the user player chosen in the list.
                    if( n >= ai_list.size() )
                    {
                        showUserPlayerInfo();
                        return;
                    }

                    Class c = (Class) ai_list.get( n );
                    MJ_PlayerInfo info = new MJ_PlayerInfo();
                    // The AI's data file name is derived from its class. If loading fails, the
                    // dialog is simply not shown.
                    if( !info.Load( MJP_Computer.getUsdFname( c ) ) ) return;

                    new MJD_PlayerInfo().DoModal( parent_dlg, info );
                }
                return;
            }
        }
    }
    
////////////////////////////////////////////////////////////////////////////////
// itemStateChanged
////////////////////////////////////////////////////////////////////////////////
    public void itemStateChanged( ItemEvent ev )
    {
        // Any combo change re-derives the checkbox states; for example, choosing Remote on a seat
        // turns server on.
        setEnableServerClient();
    }
    
////////////////////////////////////////////////////////////////////////////////
// user player info
////////////////////////////////////////////////////////////////////////////////
    private void showUserPlayerInfo()
    {
        int n = lst_user_player.getSelectedIndex();
        // Bounds are checked against the vector rather than the list model, because element 1 of
        // the vector entry names the file to load.
        if( n < 0 || n >= user_player_list.size() ) return;

        String[] names = (String[]) user_player_list.get( n );
        MJ_PlayerInfo info = new MJ_PlayerInfo();
        if( !info.Load( names[ 1 ] ) ) return;

        new MJD_PlayerInfo().DoModal( parent_dlg, info );
    }
    
////////////////////////////////////////////////////////////////////////////////
// shuffle
////////////////////////////////////////////////////////////////////////////////
    private void shuflPlayer()
    {
        // Starts from the identity permutation of AI indices; for example, three AIs give {0,1,2}.
        int[] player = new int[ ai_list.size() ];
        int i;
        for( i = 0; i < player.length; i++ ) player[ i ] = i;

        Random r = new Random();
        // Only the first four slots are randomised, one per seat; each slot is swapped with any
        // position, including itself. With fewer than four AIs the seats share the slots.
        for( i = 0; i < 4; i++ )
        {
            int n = r.nextInt( player.length );
            int t   = player[ i % player.length ];  
                player[ i % player.length ] = player[ n ];
                player[ n ] = t;
        }

        for( i = 0; i < 4; i++ )
        {
            // Only seats currently showing an AI are reassigned, so Remote and Player seats keep
            // their choice. Example with three AIs shuffled to {2,0,1}: seats 0–2 get AIs 2, 0 and
            // 1, and seat 3 gets player[3 % 3] = 2.
            if( cmb_mentsu[ i ].getSelectedIndex() < player.length )
                cmb_mentsu[ i ].setSelectedIndex( player[ i % player.length ] );
        }
    }

////////////////////////////////////////////////////////////////////////////////
// setEnableServerClient
////////////////////////////////////////////////////////////////////////////////
    private void setEnableServerClient()
    {
        int n0 = cmb_mentsu[ 0 ].getSelectedIndex();
        int n1;
        boolean server, client;
        server = cb_server.isSelected();

        // n0 > ai_list.size() holds only when seat 0 shows Player, so the client option is
        // available only with a local user; otherwise client is cleared and disabled.
        if( n0 > ai_list.size() )
            cb_client.setEnabled( true );
        else
        {
            cb_client.setSelected( false );
            cb_client.setEnabled( false );
        }
        client = cb_client.isSelected();
        
        for( int i = 1; i < 4; i++ )
        {
            // While client is checked, seats 1–3 are disabled and only seat 0 stays editable.
            cmb_mentsu[ i ].setEnabled( !client );
        }
        
        for( n1 = 0; n1 < 4; n1++ )
        {
            // Finds the first seat showing Remote; n1 stays 4 if there is none.
            if( cmb_mentsu[ n1 ].getSelectedIndex() == ai_list.size() ) break;
        }

        // Any Remote seat forces server on unless client is checked. Server is not cleared again
        // when no Remote seat remains.
        if( n1 < 4 && !client ) cb_server.setSelected( true );
        server = cb_server.isSelected();

        // Auto shuffle is offered only when neither server nor client is checked.
        cb_autoshufl.setEnabled( !server && !client );
    }

////////////////////////////////////////////////////////////////////////////////
// setMentsu
////////////////////////////////////////////////////////////////////////////////
    public void setMentsu(  Dialog parent_dlg,
                            Vector ai_list,
                            Class[] mentsu,
                            Vector user_player_list,
                            String usd_fname, boolean server_flag, boolean client_flag)
    {
        this.parent_dlg       = parent_dlg;
        this.mentsu           = mentsu;
        this.ai_list          = ai_list;
        this.user_player_list = user_player_list;
        this.usd_fname        = usd_fname;
        this.server_flag      = server_flag;
        this.client_flag      = client_flag;

        cb_server.setSelected( this.server_flag );
        cb_client.setSelected( this.client_flag );
        cb_autoshufl.setSelected( autoshufl_flag );

        int i, j;
        // Item listeners are removed while items are added and selected; otherwise each addItem or
        // setSelectedIndex would run setEnableServerClient on half-filled combos.
        for( i = 0; i < 4; i++ )  cmb_mentsu[ i ].removeItemListener( this );
        // ai
        i = 0;
        for( Iterator it = ai_list.iterator(); it.hasNext(); )
        {
            Class c = (Class) it.next();
            MJ_AI ai;
            try
            {
                // Each AI is instantiated only to read its display name; a class that fails to
                // construct is taken out of ai_list, so the combo indices stay its positions.
                ai = (MJ_AI) c.newInstance();
            }
            catch( Exception e )
            {
                it.remove();
                continue;
            }

            String n = ai.getName();
            for( j = 0; j < 4; j++ )
            {
                cmb_mentsu[ j ].addItem( n );
                // Entries of mentsu must be non-null here. Because i counts only AIs that
                // constructed, it equals their combo index. A seat that matches nothing keeps the
                // first item added, since JComboBox selects its first item.
                if( mentsu[ j ].equals( c ) )
                    cmb_mentsu[ j ].setSelectedIndex( i );
                    
            }
            i++;
        }
        
        // remote
        j = 0;
        // After the AI loop, i equals ai_list.size(), which is the Remote index on every seat.
        for( ; j < 4; j++ )
        {
            cmb_mentsu[ j ].addItem( "Remote" );
            if( mentsu[ j ].equals( MJP_Remote.class ) )
                cmb_mentsu[ j ].setSelectedIndex( i );

        }
        // i is now ai_list.size()+1, the index of Player on seat 0.
        i++;

        // user
        // Only seat 0 can be the local user.
        cmb_mentsu[ 0 ].addItem( "Player" );
        if( mentsu[ 0 ].equals( MJP_User.class ) )
        {
            cmb_mentsu[ 0 ].setSelectedIndex( i );
        }

        // user player
        File usd_file = null;
        if( this.usd_fname != null )
        {
            usd_file = new File( this.usd_fname );
        }
        i = 0;
        for( Iterator it = this.user_player_list.iterator(); it.hasNext(); i++ )
        {
            String[] name = (String[]) it.next();
            lstmdl_user_player.add( i, name[ 0 ] );
            // An entry is selected when its file equals usd_fname as a path; File.equals compares
            // path text, not resolved files. If no entry matches, the list has no selection.
            if( usd_file != null && name[ 1 ] != null && (new File( name[ 1 ] )).equals( usd_file ) )
            {
                lst_user_player.setSelectedIndex( i );
            }
        }
        // Without a stored file name the first entry is preselected; on an empty list this selects
        // nothing.
        if( usd_file == null ) lst_user_player.setSelectedIndex( 0 );

        // Runs before the listeners are reattached, so the checkboxes match the loaded seats; for
        // example, a Remote seat switches server on.
        setEnableServerClient();
        for( i = 0; i < 4; i++ )  cmb_mentsu[ i ].addItemListener( this );
    }
    
////////////////////////////////////////////////////////////////////////////////
// updateMentsu
////////////////////////////////////////////////////////////////////////////////
    public void updateMentsu()
    {
        int n = ai_list.size();

        for( int i = 0; i < 4; i++ )
        {
            int j = cmb_mentsu[ i ].getSelectedIndex();
            // Inverse of the combo layout: an index below n is an AI class, n is Remote, and above
            // n (seat 0 only) is the local user. Example with three AIs: index 3 gives MJP_Remote
            // and index 4 gives MJP_User.
            if( j < n )
                mentsu[ i ] = (Class) ai_list.get( j );
            else if( j == n )
                mentsu[ i ] = MJP_Remote.class;
            else
                mentsu[ i ] = MJP_User.class;
        }
        
        n = lst_user_player.getSelectedIndex();
        // usd_fname changes only when a valid list entry is selected; otherwise it keeps the value
        // given to setMentsu.
        if( n >= 0 && n < user_player_list.size() )
        {
            String[] name = (String[]) user_player_list.get( n );
            usd_fname = name[ 1 ];
        }
        autoshufl_flag = cb_autoshufl.isSelected();
        server_flag = cb_server.isSelected();
        client_flag = cb_client.isSelected();
    }
}
