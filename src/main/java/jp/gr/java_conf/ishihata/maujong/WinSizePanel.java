/*
 * Lets the user pick the full (800x600) or mini (640x480) window size with two exclusive radio
 * buttons, each followed by its description. setSmallSizeFlag copies a flag into the buttons and
 * updateSmallSizeFlag reads the choice back, so small_size_flag changes only through these two
 * calls.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WinSizePanel extends JPanel{

	private JRadioButton rb_mini, rb_full;

	public boolean small_size_flag;

	public WinSizePanel() {

		ButtonGroup radio_group = new ButtonGroup();
		rb_full = new JRadioButton("フルサイズ (800x600)");
		rb_mini = new JRadioButton("ミニサイズ (640x480)");
		radio_group.add(rb_full);
		radio_group.add(rb_mini);

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		// With gridx fixed at 0 and the default relative gridy, each added component goes on its
		// own row in add order, and WEST aligns it left.
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(rb_full, constraints);
		add(rb_full);
		JLabel label = new JLabel("山が表示され、残りの牌の数を視覚的に知ることができます。");
		layout.setConstraints(label, constraints);
		add(label);
		label = new JLabel("また、手牌が拡大表示されます。");
		layout.setConstraints(label, constraints);
		add(label);
		layout.setConstraints(rb_mini, constraints);
		add(rb_mini);
		label = new JLabel("山は表示されませんが残りの牌の数が表示されます。");
		layout.setConstraints(label, constraints);
		add(label);
	}

	public void setSmallSizeFlag(boolean small) {
		small_size_flag = small;
		rb_full.setSelected(small ? false: true);
		rb_mini.setSelected(small ? true : false);

	}

	public void updateSmallSizeFlag() {

		small_size_flag = rb_mini.isSelected();
	}
}
