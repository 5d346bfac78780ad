/*
 * Lets the user view and edit how many han each yaku is worth, closed (門前) and open (副露), through
 * a three-column table and two combo boxes. setRule unpacks a RULE into working arrays in
 * table-row order. Selecting a row loads that row into the combos, and combo changes write back to
 * the arrays. Only updateRule stores the arrays into the RULE, so setRule must come first, and
 * edits stay out of the RULE until then.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class Rule3Panel extends JPanel implements ActionListener, ListSelectionListener{
	//コンボボックスに表示される翻数の名前
	private static final String[]han_name = {
		"なし", "１飜", "２飜", "３飜", "４飜",
		"５飜", "６飜", "７飜", "８飜", "９飜", "10飜", "11飜", "12飜",
		"役満"
	};
	// 鳴き有りでの飜数が決まっている役
	private static final boolean[] naki_yaku = {
		false, false, false, false, true, true, false, true, true, true,
		true, false, false, true, true, true, true, true, true, true,
		true, true, true, false, true, true, true, false, false, false,
		true, true, true, true, true, true, false, false, true, false,
		false, true, true, true, true, true
	};
	/**
	 * naki_yaku reordered into table-row order: row y takes the flag of yaku yaku_jun[y].
	 */
	private static boolean[] naki_yaku_jun = new boolean[naki_yaku.length];
	static{
		for(int y = 0;y < naki_yaku.length; y++)
			naki_yaku_jun[y] = naki_yaku[MJ_Interface.yaku_jun[y]];
	}
	//以下インスタンス変数
	private RULE rule;
	//一時的に翻数を変更された役の変更後の翻数を一時的に記憶しておく配列
	private int[] tmp_yaku_han = new int[46], tmp_yaku_nakihan = new int[46];
	private JTable tbl_yaku;
	private JComboBox cmb_han, cmb_nakihan;
	private boolean m_editable = true;

	public Rule3Panel() {
		tbl_yaku = new JTable(new YakuTable(this));
		cmb_han = new JComboBox();
		cmb_nakihan = new JComboBox();
		for(int i = 0; i < han_name.length; i++){
			cmb_han.addItem(han_name[i]);
			cmb_nakihan.addItem(han_name[i]);
		}
		tbl_yaku.getSelectionModel().addListSelectionListener(this);
		tbl_yaku.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cmb_han.addActionListener(this);
		cmb_nakihan.addActionListener(this);

		JPanel p_yaku = new JPanel();
		p_yaku.setBorder(new TitledBorder("役"));
		p_yaku.setLayout(new BoxLayout(p_yaku, BoxLayout.Y_AXIS));
		add(p_yaku);
		JScrollPane sp = new JScrollPane(tbl_yaku);
		sp.getViewport().setPreferredSize(new Dimension(200,180));
		p_yaku.add(sp);
		Container c_han = new JPanel();
		p_yaku.add(c_han);
		c_han.add(new JLabel("門前"));
		c_han.add(cmb_han);
		c_han.add(new JLabel("副露"));
		c_han.add(cmb_nakihan);
	}

	public void setRule(RULE rule){
		this.rule = rule;
		for(int i = 0; i < 46; i++){
			// The low four bits hold the closed han and the bits above hold the open han; for
			// example, a stored 0x21 gives closed 1 and open 2.
			tmp_yaku_han[i] = this.rule.yaku_han[MJ_Interface.yaku_jun[i]] & 0xF;
			tmp_yaku_nakihan[i] = this.rule.yaku_han[MJ_Interface.yaku_jun[i]] >> 4;
		}
	}

	/**
	 * Only the combos are disabled, so rows can still be selected to view their values.
	 */
	public void setEditable(boolean editable){
		m_editable = editable;
		cmb_han.setEnabled(editable);
		cmb_nakihan.setEnabled(editable);
		return;
	}

	public void updateRule(){
		for(int i = 0;i < 46; i++){
			// Repacks the pair in the layout setRule reads and writes it to the yaku's own slot
			// through yaku_jun.
			rule.yaku_han[MJ_Interface.yaku_jun[i]] = (short)(tmp_yaku_han[i] | (tmp_yaku_nakihan[i]) << 4);
		}
	}

	// WATCH ROWS
	public void valueChanged(ListSelectionEvent e){
		int row = tbl_yaku.getSelectedRow();
		if(row < 0 || row >= 46) return;
		// Setting the combos may raise action events; actionPerformed then stores the same values
		// back for this row.
		cmb_han.setSelectedIndex(tmp_yaku_han[row]);
		cmb_nakihan.setSelectedIndex(tmp_yaku_nakihan[row]);
		// Open han can be chosen only for yaku that have a fixed open value, and only while
		// editing is on.
		if(m_editable) cmb_nakihan.setEnabled(naki_yaku_jun[row]);
	}

	// WATCH COMBOBOXES
	public void actionPerformed(ActionEvent e){
		int row = tbl_yaku.getSelectedRow();
		if(row < 0 || row >= 46)return;
		if(e.getSource() == cmb_han){
			tmp_yaku_han[row] = cmb_han.getSelectedIndex();
			tbl_yaku.repaint(tbl_yaku.getCellRect(row, 1, false));
		}
		else{
			tmp_yaku_nakihan[row] = cmb_nakihan.getSelectedIndex();
			tbl_yaku.repaint(tbl_yaku.getCellRect(row, 2, false));
		}
	}

	// MODEL FOR TABLE OF RULE
	static class YakuTable extends AbstractTableModel{
		final String[] col_name;
		private final Rule3Panel owner;

		/**
		 * The model is a static nested class, so the panel is passed in to read its working arrays
		 * directly.
		 */
		YakuTable(Rule3Panel owner){
			this.owner = owner;
			col_name = new String[]{
									"役名", "門前", "副露"
			};
		}

		public int getRowCount() {
			return 46;
		}

		public int getColumnCount() {
			return col_name.length;
		}

		public Object getValueAt(int row, int column) {
			switch(column){
			case 0:
				return RULE.YAKU_NAME[MJ_Interface.yaku_jun[row]];
			case 1:
				return han_name[owner.tmp_yaku_han[row]];
			case 2:
				return han_name[owner.tmp_yaku_nakihan[row]];
			}
			return null;
		}

		public String getColumnName(int column) {
			return col_name[column];
		}
	}

}
