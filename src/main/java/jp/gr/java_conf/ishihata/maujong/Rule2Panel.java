/*
 * A second rule form with the same contract as the first: setRule keeps the RULE reference and
 * loads the controls, setEditable toggles them, and updateRule writes them back into that object.
 * Several choices are packed rather than stored as flags. furiten_reach uses two bits that are set
 * when their box is cleared. noten_oyanagare uses one bit per box index. nan_nyu and sha_nyu hold
 * 0, 1, or a score threshold that the text field shows divided by 100. The text fields are parsed
 * in updateRule, and a failed parse leaves that field's previous value in place.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Rule2Panel extends JPanel{

  private RULE rule;

  // Components
  private JCheckBox cb_frc_ryukyoku;  //流局時チョンボ
  private JCheckBox cb_frc_tsumo;   //ツモ時チョンボ
  /**
   * Index i matches bit i of noten_oyanagare, from 0 to 3, in the order the boxes are labelled.
   */
  private JCheckBox cb_noten_oyanagare[] = new JCheckBox[4];
  private JCheckBox cb_allas_topoyaagari_end;

  private JRadioButton rb_kar_none;
  private JRadioButton rb_kar_machi;
  private JRadioButton rb_kar_kousei;

  private JRadioButton rb_nannyu_none;
  private JRadioButton rb_nannyu_ok;
  private JRadioButton rb_nannyu_score;
  /**
   * The number typed here is multiplied by 100 when stored, and the label after it shows two zeros
   * to match.
   */
  private JTextField tf_nannyu_score;

  private JRadioButton rb_shanyu_none;
  private JRadioButton rb_shanyu_ok;
  private JRadioButton rb_shanyu_score;
  private JTextField tf_shanyu_score;

  /**
   * Parsed into mochiten as typed, with no scaling, unlike the two threshold fields.
   */
  private JTextField tf_genten;

  /**
   * The panel keeps JPanel's default flow layout, so the three column panels sit side by side.
   */
  public Rule2Panel() {
    super();

    // Layout
    Container panel1 = new JPanel();
    Container panel2 = new JPanel();
    Container panel3 = new JPanel();
    this.add(panel1);
    this.add(panel2);
    this.add(panel3);

    // Components
    cb_frc_ryukyoku= new JCheckBox("流局時チョンボ");
    cb_frc_tsumo    = new JCheckBox("ツモ時チョンボ");
    cb_noten_oyanagare[0] = new JCheckBox("東場");
    cb_noten_oyanagare[1] = new JCheckBox("南場");
    cb_noten_oyanagare[2] = new JCheckBox("西場");
    cb_noten_oyanagare[3] = new JCheckBox("北場");
    cb_allas_topoyaagari_end = new JCheckBox("オーラストップ親和がり終了");

    ButtonGroup bgroup_kan = new ButtonGroup();
    rb_kar_none   = new JRadioButton("不可");
    rb_kar_machi  = new JRadioButton("待ち不変で可");
    rb_kar_kousei = new JRadioButton("構成不変で可");
    bgroup_kan.add(rb_kar_none);
    bgroup_kan.add(rb_kar_machi);
    bgroup_kan.add(rb_kar_kousei);

    ButtonGroup bgroup_nannyu = new ButtonGroup();
    rb_nannyu_none  = new JRadioButton("南入しない");
    rb_nannyu_ok    = new JRadioButton("無条件で南入");
    rb_nannyu_score = new JRadioButton("トップが");
    bgroup_nannyu.add(rb_nannyu_none);
    bgroup_nannyu.add(rb_nannyu_ok);
    bgroup_nannyu.add(rb_nannyu_score);
    tf_nannyu_score = new JTextField();

    ButtonGroup bgroup_shanyu = new ButtonGroup();
    rb_shanyu_none  = new JRadioButton("西入しない");
    rb_shanyu_ok    = new JRadioButton("無条件で一荘");
    rb_shanyu_score = new JRadioButton("トップが");
    bgroup_shanyu.add(rb_shanyu_none);
    bgroup_shanyu.add(rb_shanyu_ok);
    bgroup_shanyu.add(rb_shanyu_score);
    tf_shanyu_score = new JTextField();

    tf_genten = new JTextField();

    // Layout components
    panel1.setLayout(new BorderLayout() );
    JPanel panel1_north = new JPanel();
    panel1_north.setBorder(
      new TitledBorder("振り聴立直") );
    panel1_north.setLayout(new GridLayout(0,1) );
    panel1_north.add(cb_frc_ryukyoku);
    panel1_north.add(cb_frc_tsumo);
    panel1.add(panel1_north, BorderLayout.NORTH);
    JPanel panel1_center = new JPanel();
    panel1_center.setBorder(
      new TitledBorder("リーチ後の暗槓") );
    panel1_center.setLayout(new GridLayout(0,1) );
    panel1_center.add(rb_kar_none);
    panel1_center.add(rb_kar_machi);
    panel1_center.add(rb_kar_kousei);
    panel1.add(panel1_center, BorderLayout.CENTER);

    panel2.setLayout(new BorderLayout() );
    JPanel panel2_north = new JPanel();
    panel2_north.setBorder(
      new TitledBorder("南入の条件") );
    // BoxLayout on the Y axis stacks the three radio buttons and then the text field row below
    // them.
    panel2_north.setLayout(new BoxLayout(panel2_north, BoxLayout.Y_AXIS));
    panel2_north.add(rb_nannyu_none);
    panel2_north.add(rb_nannyu_ok);
    panel2_north.add(rb_nannyu_score);
    JPanel panel2_nnys = new JPanel();
    panel2_nnys.add(tf_nannyu_score);
    panel2_nnys.add(new JLabel("00点未満") );
    panel2_north.add(panel2_nnys);
    panel2.add(panel2_north, BorderLayout.NORTH);

    JPanel panel2_center = new JPanel();
    panel2_center.setBorder(
      new TitledBorder("西入・北入の条件") );
    panel2_center.setLayout(new BoxLayout(panel2_center, BoxLayout.Y_AXIS));
    panel2_center.add(rb_shanyu_none);
    panel2_center.add(rb_shanyu_ok);
    panel2_center.add(rb_shanyu_score);
    JPanel panel2_shys = new JPanel();
    panel2_shys.add(tf_shanyu_score);
    panel2_shys.add(new JLabel("00点未満") );
    panel2_center.add(panel2_shys);
    panel2.add(panel2_center, BorderLayout.CENTER);


    panel3.setLayout(new BorderLayout() );
    JPanel panel3_north = new JPanel();
    panel3_north.setBorder(
      new TitledBorder("ノーテン親流れ") );
    panel3_north.setLayout(new GridLayout(0,1) );
    for( int i = 0 ; i < cb_noten_oyanagare.length; ++i)
      panel3_north.add(cb_noten_oyanagare[i]);
    panel3.add(panel3_north, BorderLayout.NORTH);
    panel3.add(cb_allas_topoyaagari_end,BorderLayout.CENTER);

    Container panel3_south = new JPanel();
    panel3_south.setLayout(new BorderLayout() );
    panel3_south.add(new JLabel("配給原点"),BorderLayout.WEST);
    panel3_south.add(tf_genten, BorderLayout.CENTER);
    panel3_south.add(new JLabel("00点"),BorderLayout.EAST);
    panel3.add(panel3_south, BorderLayout.SOUTH);

  }

  public void setRule(RULE rule){
    this.rule=rule;
    // A cleared bit means the box is checked. For example, furiten_reach 0 checks both boxes, 3
    // clears both, and 2 checks only the first.
    cb_frc_ryukyoku.setSelected( (rule.furiten_reach & 1)== 0 );
    cb_frc_tsumo   .setSelected( (rule.furiten_reach & 2)== 0 );

    rb_kar_none  .setSelected(  rule.kan_after_reach==0);
    rb_kar_machi .setSelected(  rule.kan_after_reach==1);
    rb_kar_kousei.setSelected(  rule.kan_after_reach==2);

    rb_nannyu_none .setSelected(rule.nan_nyu==0);
    rb_nannyu_ok   .setSelected(rule.nan_nyu==1);
    // Only values above 99 count as a threshold; values from 2 to 99 match none of the three
    // tests. For example, 30000 selects the score button and shows "300", while any non-threshold
    // value shows the default "300".
    rb_nannyu_score.setSelected(rule.nan_nyu>99);
    tf_nannyu_score.setText(Integer.toString( (rule.nan_nyu>99) ? rule.nan_nyu/100 : 300 ));

    rb_shanyu_none .setSelected(rule.sha_nyu==0);
    rb_shanyu_ok   .setSelected(rule.sha_nyu==1);
    rb_shanyu_score.setSelected(rule.sha_nyu>99);
    tf_shanyu_score.setText(Integer.toString( (rule.sha_nyu>99) ? rule.sha_nyu/100 : 300 ));

    for( int i = 0; i < 4; ++i)
      cb_noten_oyanagare[i].setSelected( (rule.noten_oyanagare >> i & 1) != 0 );
    cb_allas_topoyaagari_end.setSelected(rule.topoya_agariend != 0);
    // Shown unscaled, the reverse of the unscaled parse in updateRule.
    tf_genten.setText( Integer.toString(rule.mochiten) );
  }

  public void setEditable( boolean b ) {
    cb_frc_ryukyoku .setEnabled( b );
    cb_frc_tsumo    .setEnabled( b );

    rb_kar_none    .setEnabled( b );
    rb_kar_machi   .setEnabled( b );
    rb_kar_kousei  .setEnabled( b );

    rb_nannyu_none .setEnabled( b );
    rb_nannyu_ok   .setEnabled( b );
    rb_nannyu_score.setEnabled( b );
    tf_nannyu_score.setEnabled( b );

    rb_shanyu_none .setEnabled( b );
    rb_shanyu_ok   .setEnabled( b );
    rb_shanyu_score.setEnabled( b );
    tf_shanyu_score.setEnabled( b );

    for( int i = 0; i < 4; ++i)
      cb_noten_oyanagare[i].setEnabled( b );
    cb_allas_topoyaagari_end.setEnabled( b );

    tf_genten.setEnabled( b );
  }

  public void updateRule() {
    // The reverse of setRule's bit test: with both boxes cleared this gives 1|2 = 3.
    rule.furiten_reach = (byte)( (cb_frc_ryukyoku.isSelected() ? 0 : 1) |
                                 (cb_frc_tsumo   .isSelected() ? 0 : 2)   );
    rule.kan_after_reach = (byte) ( (rb_kar_machi. isSelected()) ? 1 :
                                    (rb_kar_kousei .isSelected()) ? 2 : 0 );

    // The text is parsed only when the score button is selected. For example, "250" stores 25000,
    // and "0" stores 0, which setRule later reads as the first choice. NumberFormatException is
    // swallowed, so bad text leaves nan_nyu unchanged.
    try {
      rule.nan_nyu = ( rb_nannyu_ok. isSelected()  ?  1 :
                rb_nannyu_score .isSelected()  ? Integer.parseInt(tf_nannyu_score.getText()) * 100 : 0 );
    } catch(Exception e) {}

    // Same encoding and same silent handling of bad text as nan_nyu above.
    try {
      rule.sha_nyu = ( rb_shanyu_ok. isSelected()  ?  1 :
                rb_shanyu_score .isSelected()  ? Integer.parseInt(tf_shanyu_score.getText()) * 100 : 0 );
    } catch(Exception e) {}

    // Cleared first so bits from an earlier value do not survive the OR. For example, with boxes 0
    // and 3 checked the result is 1|8 = 9.
    rule.noten_oyanagare = 0;
    for( int i = 0; i < 4; ++i)
      rule.noten_oyanagare |= (cb_noten_oyanagare[i].isSelected()) ? 1<<i : 0 ;
    rule.topoya_agariend = (byte)((cb_allas_topoyaagari_end .isSelected()) ? 1 : 0);

    // Unparsable text leaves mochiten at its earlier value.
    try {
      rule.mochiten      = Integer.parseInt(tf_genten.getText());
    } catch(Exception e) {}
  }

}
