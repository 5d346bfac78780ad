/*
 * Builds and fills a read-only Swing dialog showing one player's cumulative mahjong statistics:
 * counts, percentage ratios, han averages and highs, finishing-place shares, end-of-game score
 * range, and a per-yaku win-count table. DoModal creates the KDialog lazily, lays out every
 * control through createDlg, then fills them through showPlayerInfo from the MJ_PlayerInfo held in
 * player_info. setPlayerInfo swaps that record and refreshes the controls only while a dialog
 * exists. The close button disposes the dialog and clears hdwnd, so the next DoModal rebuilds
 * every control from scratch. The YakuTable model reads player_info through its outer reference
 * whenever the table paints, so it always shows the record set last.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import jp.gr.java_conf.ishihata.common.KDialog;

/**
 * The class is its own ActionListener so the close button can hide and dispose the dialog it
 * built.
 */
public class MJD_PlayerInfo implements ActionListener
{
   /**
    * Record on display, set by DoModal or setPlayerInfo and read by showPlayerInfo and by the
    * YakuTable model on every paint; it must be non-null before either reads it.
    */
   private MJ_PlayerInfo player_info = null;

   // ダイアログ
   private KDialog hdwnd = null;

   // コントロール
   //基本情報
   private JTextField txt_player_name;
   private JTextField txt_player_kyokus;
   //統計情報
   private JTextField txt_player_agaris;
   private JTextField txt_player_agari_ratio;
   private JTextField txt_player_chonbos;
   private JTextField txt_player_chonbo_ratio;
   private JTextField txt_player_furikomis;
   private JTextField txt_player_furikomi_ratio;
   private JTextField txt_player_nakis;
   private JTextField txt_player_naki_ave;
   private JTextField txt_player_agari_han_ave_dn;
   private JTextField txt_player_agari_han_ave_da;
   private JTextField txt_player_agari_han_hi_dn;
   private JTextField txt_player_agari_han_hi_da;
   private JTextField txt_player_agari_menzen_ratio;
   private JTextField txt_player_agari_menzendama_ratio;
   //統計情報2
   private JTextField txt_player_play_games;
   /**
    * The array is allocated here, but its four fields are created in createDlg; element i shows
    * ranks[i] as a percentage of play_games.
    */
   private JTextField[] txt_player_rank = new JTextField[4];
   private JTextField txt_player_end_score_hi;
   private JTextField txt_player_end_score_low;
   private JTextField txt_player_end_score_ave;
   //YAKU一覧
   private JTable tbl_player_yakus;

   //閉じるボタン
   JButton btn_close;

   // コンストラクタ
   public MJD_PlayerInfo() {}

   /**
    * Places comp at cell (xGrid, yGrid) with otherwise default constraints, so there is no fill,
    * weight or span; callers pass column++ to step across a row.
    */
   private void addComponentIntoGB(
      Container	cont,
      Component	comp,
      GridBagLayout	gbl,
      int		xGrid,
      int		yGrid)
   {
      // A fresh constraints object per call keeps one component's cell from leaking into the next.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = xGrid;
      gbc.gridy = yGrid;

      gbl.setConstraints(comp, gbc);

      cont.add(comp);
   }

   /**
    * Must run only after hdwnd is assigned, because it sets properties on hdwnd and fills its
    * content pane; it creates every control anew, so it runs again for each dialog DoModal builds.
    */
   private void createDlg() {
      // initialize component
      txt_player_name = new JTextField(12);
      txt_player_kyokus = new JTextField(6);

      txt_player_agaris = new JTextField(6);
      txt_player_agari_ratio = new JTextField(7);
      txt_player_chonbos = new JTextField(6);
      txt_player_chonbo_ratio = new JTextField(7);
      txt_player_furikomis = new JTextField(6);
      txt_player_furikomi_ratio = new JTextField(7);
      txt_player_nakis = new JTextField(6);
      txt_player_naki_ave = new JTextField(7);
      txt_player_agari_han_ave_dn = new JTextField(6);
      txt_player_agari_han_ave_da = new JTextField(6);
      txt_player_agari_han_hi_dn = new JTextField(6);
      txt_player_agari_han_hi_da = new JTextField(6);
      txt_player_agari_menzen_ratio = new JTextField(7);
      txt_player_agari_menzendama_ratio = new JTextField(7);

      txt_player_play_games = new JTextField(6);
      txt_player_end_score_hi = new JTextField(7);
      txt_player_end_score_low = new JTextField(7);
      txt_player_end_score_ave = new JTextField(8);

      // Table
      tbl_player_yakus = new JTable(new YakuTable(this));

      // 編集不可
      txt_player_name.setEditable(false);
      txt_player_kyokus.setEditable(false);
      
      txt_player_agaris.setEditable(false);
      txt_player_agari_ratio.setEditable(false);
      txt_player_chonbos.setEditable(false);
      txt_player_chonbo_ratio.setEditable(false);
      txt_player_furikomis.setEditable(false);
      txt_player_furikomi_ratio.setEditable(false);
      txt_player_nakis.setEditable(false);
      txt_player_naki_ave.setEditable(false);
      txt_player_agari_han_ave_dn.setEditable(false);
      txt_player_agari_han_ave_da.setEditable(false);
      txt_player_agari_han_hi_dn.setEditable(false);
      txt_player_agari_han_hi_da.setEditable(false);
      txt_player_agari_menzen_ratio.setEditable(false);
      txt_player_agari_menzendama_ratio.setEditable(false);

      txt_player_play_games.setEditable(false);
      txt_player_end_score_hi.setEditable(false);
      txt_player_end_score_low.setEditable(false);
      txt_player_end_score_ave.setEditable(false);

      // Each place field gets the same read-only treatment as the other fields above.
      for(int i=0;i<4;i++) {
         txt_player_rank[i] = new JTextField(4);
         txt_player_rank[i].setEditable(false);
      }

      // restrict resizing
      hdwnd.setResizable(false);

      // set layout manager
      Container content = hdwnd.getContentPane();
      GridBagLayout content_layout = new GridBagLayout();
      GridBagConstraints content_gbc = new GridBagConstraints();
      // With gridx 0 and gridy RELATIVE, each top-level section stacks below the previous one in
      // add order: basic info, stats and places, win info, then the close button; the one
      // constraints object can be reused because setConstraints stores a copy.
      content_gbc.gridx = 0;
      content_gbc.gridy = GridBagConstraints.RELATIVE;
      
      content.setLayout(content_layout);
      
      GridBagLayout layout;
      JPanel c1;
      
      // ------------
      // 基本情報
      // ------------
      c1 = new JPanel();
      content_layout.setConstraints(c1, content_gbc);
      content.add(c1);

      c1.add(new JLabel("名前"));
      c1.add(txt_player_name);
      c1.add(new JLabel("プレイ局数"));
      c1.add(txt_player_kyokus);
      c1.add(new JLabel("有効プレイ数"));
      c1.add(txt_player_play_games);
      
      // ------------
      // 成績+順位
      // ------------
      c1 = new JPanel();
      content_layout.setConstraints(c1, content_gbc);
      content.add(c1);
      
      // 統計情報
      JPanel c2 = new JPanel();
      c2.setLayout(new BorderLayout());
      c1.add(c2);
      
      //----------------
      //|// 統計情報   //|
      //----------------
      //|統計|統計|統計|統計|
      //|統計|統計|統計|統計|
      //|統計|統計|統計|統計|
      //|----------------|
      //|   最高最低平均  |
      //----------------

      JPanel c3 = new JPanel();
      c2.add(c3, BorderLayout.CENTER);
      
      layout = new GridBagLayout();
      c3.setLayout(layout);
      
      int column = 0;
      int line   = 0;
      
      //和了数
      addComponentIntoGB(c3, new JLabel("和了数"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_agaris, layout, column++, line);
      
      // Skipping column 2 puts the chonbo label at column 3, where the second block starts in the
      // ratio rows after the "%" label at column 2; e.g. row 0 uses 0,1,3,4 and row 1 uses 0
      // through 5.
      column++;
      
      //チョンボ数
      addComponentIntoGB(c3, new JLabel("チョンボ数"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_chonbos, layout, column++, line);
      
      //和了率
      line++;
      column = 0;
      addComponentIntoGB(c3, new JLabel("率"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_agari_ratio, layout, column++, line);
      addComponentIntoGB(c3, new JLabel("%"), layout, column++, line);
      
      //チョンボ数
      addComponentIntoGB(c3, new JLabel("率"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_chonbo_ratio, layout, column++, line);
      addComponentIntoGB(c3, new JLabel("%"), layout, column++, line);
      
      //振込数
      line++;
      column = 0;
      addComponentIntoGB(c3, new JLabel("振込数"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_furikomis, layout, column++, line);
      
      column++;
      
      //鳴き数
      addComponentIntoGB(c3, new JLabel("鳴き数"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_nakis, layout, column++, line);
      
      //振込率
      line++;
      column = 0;
      addComponentIntoGB(c3, new JLabel("率"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_furikomi_ratio, layout, column++, line);
      addComponentIntoGB(c3, new JLabel("%"), layout, column++, line);
      
      //局平均
      addComponentIntoGB(c3, new JLabel("局平均"), layout, column++, line);
      addComponentIntoGB(c3, txt_player_naki_ave, layout, column++, line);
      
      //終了時持ち点
      JPanel c4 = new JPanel();
      c4.setBorder( new TitledBorder("終了時持ち点") );
      c2.add(c4, BorderLayout.SOUTH);
      
      c4.add(new JLabel("最高"));
      c4.add(txt_player_end_score_hi);
      c4.add(new JLabel("最低"));
      c4.add(txt_player_end_score_low);
      c4.add(new JLabel("平均"));
      c4.add(txt_player_end_score_ave);
      
      c2 = new JPanel();
      c2.setBorder( new TitledBorder("順位") );
      
      layout = new GridBagLayout();
      c2.setLayout(layout);
      
      c1.add(c2);
      
      // Row i holds place i+1; e.g. i=0 gives the label "1位", the first rank field and a "%"
      // label.
      for(int i=0;i<4;i++) {
         addComponentIntoGB(c2, new JLabel((i+1) + "位"), layout, 0, i);
         addComponentIntoGB(c2, txt_player_rank[i], layout, 1, i);
         addComponentIntoGB(c2, new JLabel("%"), layout, 2, i);
      }
      
      // ------------
      // 和了情報
      // ------------
      c1 = new JPanel();
      content_layout.setConstraints(c1, content_gbc);
      c1.setBorder( new TitledBorder("和了に関して") );
      content.add(c1);
      
      c2 = new JPanel();
      c2.setLayout(new BorderLayout());
      c1.add(c2);
      
      c3 = new JPanel();
      c3.setBorder( new TitledBorder("飜数(場の２飜は含まず)") );
      
      layout = new GridBagLayout();
      c3.setLayout(layout);
      
      c2.add(c3, BorderLayout.CENTER);
      
      // Row 0 holds the column headers at columns 1 and 2; column 0 holds the row labels, with the
      // _dn fields under the first header and the _da fields under the second.
      addComponentIntoGB(c3, new JLabel("ドラ含まず"), layout, 1, 0);
      addComponentIntoGB(c3, new JLabel("ドラ含む"), layout, 2, 0);
      addComponentIntoGB(c3, new JLabel("平均"), layout, 0, 1);
      addComponentIntoGB(c3, txt_player_agari_han_ave_dn, layout, 1, 1);
      addComponentIntoGB(c3, txt_player_agari_han_ave_da, layout, 2, 1);
      addComponentIntoGB(c3, new JLabel("最高"), layout, 0, 2);
      addComponentIntoGB(c3, txt_player_agari_han_hi_dn, layout, 1, 2);
      addComponentIntoGB(c3, txt_player_agari_han_hi_da, layout, 2, 2);

      c3 = new JPanel();
     
      layout = new GridBagLayout();
      c3.setLayout(layout);
      
      c2.add(c3, BorderLayout.SOUTH);

      addComponentIntoGB(c3, new JLabel("門前率"), layout, 0, 0);
      addComponentIntoGB(c3, txt_player_agari_menzen_ratio, layout, 1, 0);
      addComponentIntoGB(c3, new JLabel("%"), layout, 2, 0);
      addComponentIntoGB(c3, new JLabel("門前ダマ率"), layout, 0, 1);
      addComponentIntoGB(c3, txt_player_agari_menzendama_ratio, layout, 1, 1);
      addComponentIntoGB(c3, new JLabel("%"), layout, 2, 1);
 
      c3 = new JPanel();
      c1.add(c3);
      c3.setLayout(new BorderLayout());
      
      c3.add(new JLabel("和がった役の数"),BorderLayout.NORTH);
 
      JScrollPane sp = new JScrollPane( tbl_player_yakus );
      // A fixed viewport size keeps the 46-row table scrolling inside a 200x160 area instead of
      // making the dialog taller.
      sp.getViewport().setPreferredSize( new Dimension(200, 160) );

      c3.add(sp, BorderLayout.CENTER);

      // 閉じるボタン
      btn_close = new JButton("閉じる");
      btn_close.addActionListener(this);

      content_layout.setConstraints(btn_close, content_gbc);
      content.add(btn_close);
         
      // Focus is requested once the window has opened rather than while the controls are being
      // built.
      hdwnd.addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent e) {
            // 閉じるボタンにフォーカス
            btn_close.requestFocus();
         }
      });

      // 既定のボタンを設定
      hdwnd.getRootPane().setDefaultButton(btn_close);

      // Packing after every component is added sizes the dialog from the preferred sizes; resizing
      // was turned off earlier, so this size stays fixed.
      hdwnd.pack();
   }
   
   /**
    * When a dialog already exists, only the contents are refreshed and it is shown again, keeping
    * its current position; centering on the owner happens only when the dialog is first created.
    */
   public void DoModal(Dialog owner, MJ_PlayerInfo info) {
      player_info = info;
      
      if ( hdwnd == null ) {
         hdwnd = new KDialog( owner, "プレイヤー情報", false );
         createDlg();
         hdwnd.setLocationRelativeTo( owner );
      }

      showPlayerInfo();

      hdwnd.setVisible( true );
   }   
   
   /**
    * Same steps as the Dialog-owner overload, with a Frame owner; the two must change together.
    */
   public void DoModal(Frame owner, MJ_PlayerInfo info) {
      player_info = info;
      
      if ( hdwnd == null ) {
         hdwnd = new KDialog( owner, "プレイヤー情報", false );
         createDlg();
         hdwnd.setLocationRelativeTo( owner );
      }
      
      showPlayerInfo();

      hdwnd.setVisible( true );
   }      
   
   /**
    * Before a dialog exists, or after it is closed, this only stores the record, and the next
    * DoModal displays it.
    */
   public void setPlayerInfo(MJ_PlayerInfo info) {
      player_info = info;

      if( hdwnd != null ) showPlayerInfo();
   }
   
   /**
    * Requires createDlg to have run and player_info to be non-null; counts are shown as plain
    * integers, and every ratio goes through getStrRatio, which shows "-----" for a zero
    * denominator.
    */
   private void showPlayerInfo() {
      //基本情報
      txt_player_name.setText( player_info.name );
      txt_player_kyokus.setText( Integer.toString( player_info.kyokus ) );
      //統計情報
      txt_player_agaris.setText( Integer.toString( player_info.agaris ) );
      // E.g. 25 wins in 200 hands gives 25 / 200 * 100 = 12.5, shown as "12.5".
      txt_player_agari_ratio.setText( getStrRatio( player_info.agaris, player_info.kyokus ) );
      txt_player_chonbos.setText( Integer.toString( player_info.chonbos ) );
      txt_player_chonbo_ratio.setText( getStrRatio( player_info.chonbos, player_info.kyokus ) );
      txt_player_furikomis.setText( Integer.toString( player_info.furikomis ) );
      txt_player_furikomi_ratio.setText( getStrRatio( player_info.furikomis, player_info.kyokus ) );
      txt_player_nakis.setText( Integer.toString( player_info.nakis ) );
      // Multiplier 1 gives calls per hand; e.g. 150 calls in 200 hands gives 0.75, shown as
      // "0.75".
      txt_player_naki_ave.setText( getStrRatio( player_info.nakis, player_info.kyokus, 1, "0.00") );
      // Both han averages divide by the win count, but the no-dora one uses two decimals and the
      // with-dora one uses one; e.g. 90 han over 25 wins gives "3.60" and "3.6".
      txt_player_agari_han_ave_dn.setText( getStrRatio( player_info.agari_hans_doranashi, player_info.agaris, 1, "0.00" ) );
      txt_player_agari_han_ave_da.setText( getStrRatio( player_info.agari_hans_doraari, player_info.agaris, 1, "0.0" ) );
      txt_player_agari_han_hi_dn.setText( Integer.toString( player_info.agari_hans_doranashi_hi ) );
      txt_player_agari_han_hi_da.setText( Integer.toString( player_info.agari_hans_doraari_hi ) );
      txt_player_agari_menzen_ratio.setText( getStrRatio( player_info.agari_menzens, player_info.agaris ) );
      // Closed wins minus reach and double reach wins, as a share of all closed wins. When
      // agari_menzens is 0, this shows "-----".
      txt_player_agari_menzendama_ratio.setText( getStrRatio( player_info.agari_menzens-player_info.agari_yakus[RULE.YK_REACH]-player_info.agari_yakus[RULE.YK_DOUBLEREACH], player_info.agari_menzens ) );
      //統計情報2
      txt_player_play_games.setText( Integer.toString( player_info.play_games ) );
      // Each place's share divides by play_games; e.g. 3 firsts in 12 games shows "25.0".
      for(int i=0;i<4;i++) {
         txt_player_rank[i].setText( getStrRatio( player_info.ranks[i], player_info.play_games ) );
      }
      // -1 marks no recorded value, so the field shows "-----" instead of a number.
      txt_player_end_score_hi.setText( player_info.end_score_hi == -1 ? "-----" : Integer.toString( player_info.end_score_hi ) );
      txt_player_end_score_low.setText( player_info.end_score_low == -1 ? "-----" : Integer.toString( player_info.end_score_low ) );
      // end_score is scaled by 100 and divided by play_games minus ver1_play_games_sa; the
      // "######" pattern shows no decimals, so e.g. 1234 * 100 / 4 = 30850 shows "30850", and a
      // zero divisor shows "-----".
      txt_player_end_score_ave.setText( getStrRatio( player_info.end_score * 100, player_info.play_games - player_info.ver1_play_games_sa, 1, "######" ) );
      //YAKUリスト
      tbl_player_yakus.repaint();
                        
      
   }
   
   /**
    * Defaults to a percentage with one decimal; e.g. 1 of 3 gives 33.333..., shown as "33.3".
    */
   private String getStrRatio(double d, double sum) {
      return getStrRatio(d, sum, 100, "##0.0");
   }
   
   /**
    * Same one-decimal pattern, with the caller's multiplier in place of 100.
    */
   private String getStrRatio(double d, double sum, int a) {
      return getStrRatio(d, sum, a, "##0.0");
   }
   
   private String getStrRatio(double d, double sum, int a, String fmt) {
      // A zero denominator returns "-----" so the field never shows the result of dividing by
      // zero; callers pass int counts, so the exact comparison with 0.0 is enough.
      if( sum == 0.0 ) return "-----";
      else return MessageFormat.format( "{0,number," + fmt + "}", new Double( d / sum * a) );                 
   }
   
   /**
    * Fired by btn_close and, as the default button, by Enter; disposing and nulling hdwnd makes
    * the next DoModal build a new dialog, and setPlayerInfo stops refreshing until then.
    */
   public void actionPerformed( ActionEvent e ) {
      hdwnd.setVisible( false );
      hdwnd.dispose();
      hdwnd = null;
   }
   
   // inner class -- YakuTable
   static class YakuTable extends AbstractTableModel
   {
      /**
       * Header texts for the two columns, indexed by getColumnName.
       */
      final String[] col_name;
      /**
       * Reads the outer dialog's player_info at call time, so a record swapped in by setPlayerInfo
       * shows on the next repaint.
       */
      private final MJD_PlayerInfo dialog;   // 外部クラスを参照

      YakuTable(MJD_PlayerInfo dialog) {
         this.dialog = dialog;
         col_name = new String[] {"役","和了数"};
      };

      //必ずオーバライド
      public int getRowCount() {
         // The row count is fixed at 46; each row index is mapped through MJ_Interface.yaku_jun to
         // a yaku index, so that array needs at least 46 entries.
         return 46;
      }

      //これもオーバライド
      public int getColumnCount() {
         return 2;
      }

      public Object getValueAt(int row, int col) {
         switch( col ) {
            case 0:
               // Both columns use the same mapped index, so a row's name and its win count refer
               // to the same yaku.
               return RULE.YAKU_NAME[ MJ_Interface.yaku_jun[ row ] ];
            case 1:
               return Integer.toString( dialog.player_info.agari_yakus[ MJ_Interface.yaku_jun[row] ] );
         }
         // Only columns 0 and 1 exist, so any other index falls through to null.
         return null;
      }

      public String getColumnName(int col) {
         return col_name[ col ];
      }
   }
}
