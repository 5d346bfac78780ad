/*
 * Swing panel with two check boxes and a path text field, whose state is copied into and out of
 * three public fields. setAutoSaveKyoku pushes stored values into the controls. Each check box
 * action re-runs enableControls so the controls that depend on them are enabled or greyed out.
 * updateAutoSaveKyoku reads the controls back into the fields, so callers should call it before
 * reading autosave_flag, autogen_flag or autosave_path.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 自動保存関係の設定を行うパネル
 */
public class AutoSaveKyokuPanel extends JPanel implements ActionListener {

	private JCheckBox cb_autosave;
	private JCheckBox cb_autogenpath;

	private JTextField tf_path;

	public boolean autosave_flag = false;
	public boolean autogen_flag = false;
	public String autosave_path;

	public AutoSaveKyokuPanel() {
		super();
		cb_autosave = new JCheckBox("局を自動的に保存する");
		cb_autogenpath = new JCheckBox("保存先を自動的に生成する");
		tf_path = new JTextField(20);
		cb_autosave.addActionListener(this);
		cb_autogenpath.addActionListener(this);

		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;

		// With gridx 0 and a relative gridy, each item here takes the next row; width 2 lets the
		// check boxes span both columns, while tf_path is placed explicitly at column 1 of row 1,
		// beside the label.
		gbc.gridwidth = 2;
		gbl.setConstraints(cb_autosave, gbc);
		this.add(cb_autosave);

		JLabel label = new JLabel("保存先ディレクトリ");
		gbc.gridwidth = 1;
		gbl.setConstraints(label, gbc);
		this.add(label);

		gbc.gridwidth = 2;
		gbl.setConstraints(cb_autogenpath, gbc);
		this.add(cb_autogenpath);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbl.setConstraints(tf_path, gbc);
		this.add(tf_path);
	}

	public void actionPerformed(ActionEvent ae) {
		enableControls();
	}

	public void setAutoSaveKyoku(boolean autosave_flag,String autosave_path,boolean autogen_flag) {
		this.autosave_flag = autosave_flag;
		this.autogen_flag = autogen_flag;
		this.autosave_path = autosave_path;

		cb_autosave.setSelected(this.autosave_flag);
		cb_autogenpath.setSelected(this.autogen_flag);

		// A null path leaves whatever text the field already holds.
		if(this.autosave_path!=null)
			tf_path.setText(this.autosave_path);
		enableControls();
	}

	private void enableControls() {
		boolean savef = cb_autosave.isSelected();
	 	boolean genpathf = cb_autogenpath.isSelected();

		// The generate box is usable only while autosave is ticked, and the path field only while
		// autosave is ticked and generation is not; with both ticked the field is disabled.
		cb_autogenpath.setEnabled(savef);
		tf_path.setEnabled(savef && !genpathf);
	}

	public void updateAutoSaveKyoku() {
		autosave_flag = cb_autosave.isSelected();
		autogen_flag = cb_autogenpath.isSelected();
		autosave_path = tf_path.getText();
	}
}
