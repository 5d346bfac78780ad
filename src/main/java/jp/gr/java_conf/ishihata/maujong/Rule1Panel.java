/*
 * Shows a set of byte fields from a RULE object as check boxes, three grouped radio buttons and
 * three combo boxes. setRule keeps a reference to the object and copies each field into its
 * control. updateRule writes the controls back into that same object, so setRule must have run
 * first, or the rule field is still null when updateRule writes to it. setEditable turns all the
 * input controls on or off at once and leaves their values alone. Most flags read nonzero as
 * checked, but dora_plus and dblron_chonbo are inverted: each is stored as 0 when its box is
 * checked.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class Rule1Panel extends JPanel{

  /**
   * Holds the reference passed to setRule, not a copy, so updateRule changes the caller's object
   * in place.
   */
  private RULE rule = null;

  // Components
  private JCheckBox cb_kansaki;
  private JCheckBox cb_pao;
  private JCheckBox cb_buttobi;
  private JCheckBox cb_wareme;
  private JCheckBox cb_kuikae;
  private JCheckBox cb_ryanshiba;
  private JCheckBox cb_dorahyoujihai;
  private JCheckBox cb_pinzumo;
  private JCheckBox cb_karaten;
  private JCheckBox cb_304mangan;
  private JCheckBox cb_score0reach;
  private JRadioButton rb_atamahane;  //重複ロンの処理
  private JRadioButton rb_daburon;
  private JRadioButton rb_triple;
  private JCheckBox cb_seitou_chonbo0;//正当な和了があるときはチョンボは無効
  private JCheckBox cb_aka5;//赤五を入れる
  /**
   * The three combo boxes each hold the items "0" to "4", so an item's index equals the number it
   * shows; setRule and updateRule rely on this to use the rule byte directly as an index.
   */
  private JComboBox  cmb_aka5man;   //萬
  private JComboBox  cmb_aka5pin;   //筒
  private JComboBox  cmb_aka5so;    //索
  private JCheckBox  cb_uradora; //裏ドラあり
  private JCheckBox  cb_kanura;  //カン裏あり

  /**
   * panel_left sits at the top and holds three column panels side by side. panel_right fills the
   * rest and holds only the reach-with-low-score check box.
   */
  public Rule1Panel() {
    super();

    // Layout
    setLayout(new BorderLayout());
    JPanel panel_left = new JPanel();
    JPanel panel_right = new JPanel();
    this.add(panel_left, BorderLayout.NORTH);
    this.add(panel_right, BorderLayout.CENTER);

    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    JPanel panel3 = new JPanel();
    panel_left.add(panel1);
    panel_left.add(panel2);
    panel_left.add(panel3);

    // Components
    cb_kansaki         = new JCheckBox("完全先付");
    cb_pao             = new JCheckBox("包");
    cb_buttobi         = new JCheckBox("ぶっとび");
    cb_wareme          = new JCheckBox("割れ目");
    cb_kuikae          = new JCheckBox("食い直し可");
    cb_ryanshiba       = new JCheckBox("二飜縛り有り");
    cb_dorahyoujihai   = new JCheckBox("ドラは表示牌");
    cb_pinzumo         = new JCheckBox("ピンヅモ有り");
    cb_karaten         = new JCheckBox("カラテンはテンパイ");
    cb_304mangan       = new JCheckBox("30符4飜は満貫");
    cb_score0reach     = new JCheckBox("持ち点900点以下でもリーチ可");

    // The group keeps at most one of the three buttons selected, but it allows none to be
    // selected; updateRule treats that case the same as the first button.
    ButtonGroup bgroup_chonbo = new ButtonGroup();
    rb_atamahane   = new JRadioButton("頭ハネ");
    rb_daburon     = new JRadioButton("ダブロンまで");
    rb_triple      = new JRadioButton("トリプルあり");
    bgroup_chonbo.add(rb_atamahane);
    bgroup_chonbo.add(rb_daburon);
    bgroup_chonbo.add(rb_triple);
    cb_seitou_chonbo0  = new JCheckBox("正当な和了があるときはチョンボは無効");

    cb_aka5    = new JCheckBox("赤五を入れる");
    cmb_aka5pin= new JComboBox();
    cmb_aka5man= new JComboBox();
    cmb_aka5so= new JComboBox();
    // The bound is inclusive, so each box gets five items, with indices 0 to 4.
    for(int i = 0; i <= 4; ++i) {
      String s = Integer.toString(i);
      cmb_aka5man.addItem(s);
      cmb_aka5pin.addItem(s);
      cmb_aka5so.addItem(s);
    }
    cb_uradora = new JCheckBox("裏ドラ有り");
    cb_kanura  = new JCheckBox("カン裏有り");

    // Layout components

    panel1.setLayout(new GridLayout(0,1) );
    panel1.add(cb_kansaki);
    panel1.add(cb_pao);
    panel1.add(cb_buttobi);
    panel1.add(cb_wareme);
    panel1.add(cb_kuikae);
    panel1.add(cb_ryanshiba);
    panel1.add(cb_dorahyoujihai);
    panel1.add(cb_pinzumo);

    panel2.setLayout(new BorderLayout() );
    JPanel panel2_north = new JPanel();
    panel2_north.setBorder(
      new TitledBorder("重複ロンの処理") ) ;
    panel2_north.setLayout(new GridLayout(0,1) );
    panel2_north.add(rb_atamahane);
    panel2_north.add(rb_daburon);
    panel2_north.add(rb_triple);
    panel2_north.add(cb_seitou_chonbo0);
    panel2.add(panel2_north,BorderLayout.NORTH);
    panel2.add(cb_karaten,BorderLayout.CENTER);
    panel2.add(cb_304mangan,BorderLayout.SOUTH);

    panel3.setLayout(new BorderLayout() );
    JPanel panel3_left = new JPanel();
    panel3_left.setBorder(new TitledBorder("赤五") );
    panel3_left.setLayout(new BorderLayout() );
    panel3_left.add(cb_aka5, BorderLayout.NORTH);
    JPanel panel3_center = new JPanel();
    panel3_left.add(panel3_center, BorderLayout.CENTER);
    panel3_center.setLayout(new GridLayout(0,2) );
    panel3_center.add(new JLabel("赤五萬") );
    panel3_center.add(cmb_aka5man);
    panel3_center.add(new JLabel("赤五筒") );
    panel3_center.add(cmb_aka5pin);
    panel3_center.add(new JLabel("赤五索") );
    panel3_center.add(cmb_aka5so);
    panel3.add(panel3_left,BorderLayout.NORTH);

    JPanel panel3_centerleft = new JPanel();
    panel3_centerleft.setBorder(new TitledBorder("裏ドラ") );
    panel3_centerleft.setLayout(new BorderLayout() );
    panel3_centerleft.add(cb_uradora, BorderLayout.NORTH);
    panel3_centerleft.add(cb_kanura,  BorderLayout.CENTER);
    panel3.add(panel3_centerleft,BorderLayout.CENTER  );

    panel_right.add(cb_score0reach, BorderLayout.WEST);
  }

  public void setRule( RULE rule ) {
    this.rule = rule;

    cb_kansaki         .setSelected( (rule.sakizuke     != 0) ? true : false );
    cb_pao             .setSelected( (rule.pao          != 0) ? true : false );
    cb_buttobi         .setSelected( (rule.buttobi      != 0) ? true : false );
    cb_wareme          .setSelected( (rule.wareme       != 0) ? true : false );
    cb_kuikae          .setSelected( (rule.kuikae       != 0) ? true : false );
    cb_ryanshiba       .setSelected( (rule.ryansiba_ari != 0) ? true : false );
    // Inverted mapping: the box is checked only when dora_plus is 0, and any nonzero value clears
    // it.
    cb_dorahyoujihai   .setSelected( (rule.dora_plus  == 0) ? true : false );
    cb_pinzumo         .setSelected( (rule.pinzumo      != 0) ? true : false );
    cb_karaten         .setSelected( (rule.karaten_ok   != 0) ? true : false );
    cb_304mangan       .setSelected( (rule.nananana_mangan != 0) ? true : false );
    cb_score0reach     .setSelected( (rule.score0reach  != 0) ? true : false );

    // ron_sel values 0, 1 and 2 select the first, second and third button; the group then
    // deselects the other two.
    rb_atamahane       .setSelected(  rule.ron_sel == 0) ;
    rb_daburon         .setSelected(  rule.ron_sel == 1) ;
    rb_triple          .setSelected(  rule.ron_sel == 2) ;
    // Inverted like dora_plus: dblron_chonbo 0 checks the box.
    cb_seitou_chonbo0  .setSelected( (rule.dblron_chonbo  == 0) ? true : false );

    cb_aka5     .setSelected( (rule.aka5     != 0) ? true : false );
    // JComboBox throws IllegalArgumentException for an index below -1 or above 4, so each rule
    // byte must be -1 (no selection) or from 0 to 4.
    cmb_aka5man.setSelectedIndex(rule.aka5man);
    cmb_aka5pin.setSelectedIndex(rule.aka5pin);
    cmb_aka5so .setSelectedIndex(rule.aka5so);
    cb_uradora  .setSelected( (rule.uradora != 0) ? true : false );
    cb_kanura   .setSelected( (rule.kan_ura != 0) ? true : false );
  }

  /**
   * Only the input controls change; the labels and titled borders stay as they are.
   */
  public void setEditable( boolean b ) {
    cb_kansaki        .setEnabled( b );
    cb_pao            .setEnabled( b );
    cb_buttobi        .setEnabled( b );
    cb_wareme         .setEnabled( b );
    cb_kuikae         .setEnabled( b );
    cb_ryanshiba      .setEnabled( b );
    cb_dorahyoujihai  .setEnabled( b );
    cb_pinzumo        .setEnabled( b );
    cb_karaten        .setEnabled( b );
    cb_304mangan      .setEnabled( b );
    cb_score0reach    .setEnabled( b );

    rb_atamahane      .setEnabled( b );
    rb_daburon        .setEnabled( b );
    rb_triple         .setEnabled( b );
    cb_seitou_chonbo0 .setEnabled( b );

    cb_aka5           .setEnabled( b );
    cmb_aka5man       .setEnabled( b );
    cmb_aka5pin       .setEnabled( b );
    cmb_aka5so        .setEnabled( b );
    cb_uradora        .setEnabled( b );
    cb_kanura         .setEnabled( b );
  }

  /**
   * Writes every control back as a byte, with 1 for checked and 0 for cleared unless noted below.
   * It throws NullPointerException if setRule has not been called.
   */
  public void updateRule(){
    rule.sakizuke    = (byte)(( cb_kansaki       .isSelected()) ? 1 : 0);
    rule.pao         = (byte)(( cb_pao           .isSelected()) ? 1 : 0);
    rule.buttobi     = (byte)(( cb_buttobi       .isSelected()) ? 1 : 0);
    rule.wareme      = (byte)(( cb_wareme        .isSelected()) ? 1 : 0);
    rule.kuikae      = (byte)(( cb_kuikae        .isSelected()) ? 1 : 0);
    rule.ryansiba_ari= (byte)(( cb_ryanshiba     .isSelected()) ? 1 : 0);
    // Mirror of setRule: a checked box stores 0 and a cleared one stores 1, so a round trip
    // through setRule and updateRule keeps the value when it was 0 or 1.
    rule.dora_plus   = (byte)(( cb_dorahyoujihai .isSelected()) ? 0 : 1);
    rule.pinzumo     = (byte)(( cb_pinzumo       .isSelected()) ? 1 : 0);
    rule.karaten_ok  = (byte)(( cb_karaten       .isSelected()) ? 1 : 0);
    rule.nananana_mangan=(byte)((cb_304mangan    .isSelected()) ? 1 : 0);
    rule.score0reach = (byte)(( cb_score0reach   .isSelected()) ? 1 : 0);

    // Daburon is tested first, then triple, and anything else gives 0. With no button selected,
    // this stores 0, the same as the first choice.
    rule.ron_sel= (byte)(rb_daburon.isSelected() ? 1 : (rb_triple.isSelected() ? 2 : 0));
    // Inverted as in setRule: checked stores 0.
    rule.dblron_chonbo  = (byte)(( cb_seitou_chonbo0.isSelected()) ? 0 : 1);

    rule.aka5        = (byte)(( cb_aka5    .isSelected()) ? 1 : 0);
    // getSelectedIndex returns -1 when nothing is selected, which the byte cast keeps as -1;
    // otherwise the result is 0 to 4.
    rule.aka5man     = (byte)cmb_aka5man.getSelectedIndex();
    rule.aka5pin     = (byte)cmb_aka5pin.getSelectedIndex();
    rule.aka5so      = (byte)cmb_aka5so .getSelectedIndex();
    rule.uradora     = (byte)(( cb_uradora .isSelected()) ? 1 : 0);
    rule.kan_ura     = (byte)(( cb_kanura  .isSelected()) ? 1 : 0);
  }
}
