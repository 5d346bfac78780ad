/*
 * Runs the main mahjong window. It keeps an off-screen image that every draw method paints into, a
 * view component that copies that image to the screen, the menus and action buttons, and the input
 * loops that hold the game thread until the player chooses. Event-thread handlers either store an
 * answer in user_sel or queue a Runnable with PostCommand. The game thread drains that queue in
 * PickMessage, which waits on pick_message_obj for at most PICK_TIMEOUT milliseconds. A daemon
 * Timer runs the tasks created in timewait, start_limit and neg_last_kawahai; each use of it is
 * locked on the timer object. Round results are drawn into a separate image and shown in a result
 * dialog.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

//
// メインウィンドウ、卓の表示、メニュー、プレイヤーの入力
//
public class MJ_Interface implements ActionListener
{
	// 役の表示順 (表示行 → 役番号)
	public static final int[] yaku_jun =
	{
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
		10, 42, 11, 12, 13, 14, 15, 16, 17, 18,
		19, 20, 21, 22, 44, 23, 24, 25, 41, 26,
		27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
		37, 38, 39, 40, 43, 45
	};

	/**
	 * Indexed by calc.score_kind in agari; index 0 is empty, so ordinary hands show no label.
	 */
	static final String[] SCORE_KIND_NAME = {"", "満貫", "ハネ満", "倍満", "三倍満", "役満"};
	/**
	 * Seat names indexed by seat position; position 0 is the bottom of the table, which is the
	 * only seat drawn with big tiles.
	 */
	static final String[] BASHO_NAME = {"自家", "下家", "対面", "上家"};

	MJ_App app;

	public JFrame mainWnd = null;
	public JDialog subWnd = null;
	/**
	 * The game thread waits on this monitor in PickMessage. notifyPick sets message_flag and
	 * notifies while holding it, so a wake-up sent before the wait begins is not lost.
	 */
	public final Object pick_message_obj = new Object();
	/**
	 * Set by timewait(ms > 0); timewait(0) keeps pumping messages while it stays true.
	 */
	public volatile boolean wait_timer_flag = false;
	/**
	 * Remaining time limit in tenths of a second, loaded from app.limit_time by start_limit.
	 * limit_over treats zero or less as expired while a limit task exists.
	 */
	public volatile int limit_time_timer_flag = 0;

	public boolean small_size_flag = false;
	public int key_assign_num = 1;
	public boolean sound_flag = true;
	public boolean openmode_flag = false;
	public boolean fukidashi_flag = true;
	public boolean right_click_menu_flag = true;
	public String graphics_gsf = null;
	public Point window_placement = new Point(0, 0);
	public int[] funcButtonMap = new int[9];

	// 描画
	private MJ_Graphics graphics = null;
	private Sound sound = null;
	private BufferedImage screen = null;
	private Graphics2D g = null;
	private ImageComponent view = null;
	private JPanel pane = null;
	/**
	 * Five speech-bubble lists: indices 0 to 3 are seat positions and index 4 is the table centre,
	 * as placed in set_window_size.
	 */
	private FukidashiList[] fukidashi = new FukidashiList[5];
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private Font big_font = new Font("Dialog", Font.BOLD, 16);
	private boolean now_small = false;
	/**
	 * Screen size, table half-width and table centre. cx equals half because the table fills the
	 * left 2*half pixels and the remaining width is the side panel.
	 */
	private int scr_w, scr_h, cx, cy, half;

	/**
	 * Small (SW by SH) and big (BW by BH) tile sizes in pixels; big tiles are used only for the
	 * bottom seat's hand at full size.
	 */
	private static final int SW = 20, SH = 28, BW = 25, BH = 35;
	/**
	 * Distances from the table centre to the discard rows and to the wall, and half the side of
	 * the centre box.
	 */
	private static final int KAWA_R0 = 60, YAMA_R0 = 176, CENTER = 55;
	private static final Color PANEL_COLOR = new Color(0, 80, 0);
	private static final Color BOX_COLOR = new Color(0, 96, 0);

	// 卓の状態 (表示用)
	private boolean[] yama_gone = new boolean[136];
	/**
	 * Number of dora indicators revealed, capped at 5.
	 */
	private int dora_shown = 0;
	/**
	 * For each player number, the discard index laid sideways as the riichi tile, or -1.
	 */
	private int[] reach_kawa = new int[4];
	/**
	 * For each seat position, the hand index left undrawn, or -1; a value of tehai_max or more
	 * hides the drawn tile instead.
	 */
	private int[] erased = new int[4];
	private boolean[] hand_open = new boolean[4];
	private int sai1 = 0, sai2 = 0;
	private int turn_pos = -1;
	private int wareme_pos = -1;
	/**
	 * Discard darkened by neg_last_kawahai(), as a player number and a discard index.
	 */
	private int neg_plno = -1, neg_index = -1;
	/**
	 * The view's paint reads the blinking outline state on the event thread while the game and
	 * timer threads write it, hence volatile.
	 */
	private volatile Rectangle neg_rect = null;
	private volatile Color neg_color = null;
	private volatile boolean neg_on = false;
	/**
	 * Screen rectangle of the newest discard of the player who discarded last, refreshed by
	 * draw_kawa.
	 */
	private Rectangle last_kawa_rect = null;
	private volatile int neg_count = 0;
	private boolean in_kyoku = false;

	// 自家の手牌の位置 (クリック判定)
	private Rectangle[] hand_rect = new Rectangle[14];
	/**
	 * Together with hand_rect, the click areas for the bottom seat's hand and drawn tile. They are
	 * rebuilt on every draw_tehai of seat 0, and erased or undrawn tiles leave null entries.
	 */
	private Rectangle tsumo_rect = null;

	// 場所決め
	private int[] basho_cards = null;
	/**
	 * Seat-drawing state. basho_cards values above 3 are untaken cards, and a taken slot holds the
	 * index of the player who took it. A label stays null until its card is turned.
	 */
	private String[] basho_label = new String[4];
	private Rectangle[] basho_rect = new Rectangle[4];

	// 入力
	private static final int IN_NONE = 0, IN_SUTEHAI = 1, IN_NAKI = 2, IN_CHANKAN = 3, IN_BASHOGIME = 4;
	/**
	 * The kind of choice the event thread may answer right now; mouse_pressed and button_pressed
	 * ignore input that does not fit it.
	 */
	private volatile int input_mode = IN_NONE;
	/**
	 * The player's answer, -1 while there is none. The event thread writes it only while it is
	 * still negative, and the game thread reads it.
	 */
	private volatile int user_sel = -1;
	/**
	 * Which hand slots may be clicked; slot 13 stands for the drawn tile.
	 */
	private boolean[] sel_ok = new boolean[14];
	private MJD_Select koe_select = null;
	/**
	 * Call codes for the entries of koe_select, indexed by the dialog's selection.
	 */
	private int[] koe_select_code = new int[6];
	private JPanel button_panel = null;
	private JToggleButton btn_reach;
	private JButton btn_tsumo, btn_kan, btn_kyushu, btn_pon, btn_chii, btn_ron, btn_pass;

	// メッセージ
	private boolean message_flag = false;
	/**
	 * Runnables queued by PostCommand on the event thread and run on the game thread in
	 * ExeProcess; Vector's methods are synchronized, so both threads can use it.
	 */
	private Vector commands = new Vector();
	/**
	 * Daemon timer thread, so pending tasks do not keep the JVM running.
	 */
	private Timer timer = new Timer(true);
	private TimerTask wait_task = null, limit_task = null, neg_task = null;
	/**
	 * Longest PickMessage sleep in milliseconds, so network messages and flags are still polled
	 * when no notify comes.
	 */
	static final int PICK_TIMEOUT = 200;

	// メニュー
	private Hashtable menu_items = new Hashtable();
	/**
	 * For each action command, menu_models holds the one shared ButtonModel and menu_items holds
	 * every menu item, in the bar and the popup, that uses it.
	 */
	private Hashtable menu_models = new Hashtable();
	private JPopupMenu popup = null;
	private MJD_Rule dlgRule = null;
	private Random rand = new Random();

	public MJ_Interface(MJ_App app)
	{
		this.app = app;
	}

	//
	// 初期化
	//
	public void initialize()
	{
		mainWnd = new JFrame(Maujong.game_name + " ver." + Maujong.version);
		mainWnd.setResizable(false);
		// Closing the window goes through exit_game, so the game thread sees the stop and shuts
		// down instead of the frame disposing itself.
		mainWnd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainWnd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { exit_game(); }
		});

		// Null layout with absolute bounds. Optimized drawing is turned off because the view, the
		// button panel and the speech bubbles overlap.
		pane = new JPanel(null) {
			public boolean isOptimizedDrawingEnabled() { return false; }
		};
		mainWnd.setContentPane(pane);

		JMenuBar bar = new JMenuBar();
		build_menu(bar);
		mainWnd.setJMenuBar(bar);
		// The popup gets a second copy of the menus. share_model makes both copies use the same
		// models, so checks and enabled states stay in step.
		popup = new JPopupMenu();
		build_menu(popup);

		// 操作ボタン
		button_panel = new JPanel(new java.awt.GridLayout(0, 2, 4, 4));
		button_panel.setOpaque(false);
		btn_reach = new JToggleButton("リーチ");
		btn_tsumo = new JButton("ツモ");
		btn_kan = new JButton("カン");
		btn_kyushu = new JButton("九種九牌");
		btn_pon = new JButton("ポン");
		btn_chii = new JButton("チー");
		btn_ron = new JButton("ロン");
		btn_pass = new JButton("パス");
		AbstractButton[] btns = {btn_reach, btn_tsumo, btn_kan, btn_kyushu, btn_pon, btn_chii, btn_ron, btn_pass};
		// All buttons start hidden and unfocusable; show_buttons reveals the ones each choice
		// needs.
		for(int i = 0; i < btns.length; i++) {
			btns[i].setMargin(new java.awt.Insets(2, 2, 2, 2));
			btns[i].setFocusable(false);
			btns[i].addActionListener(this);
			btns[i].setVisible(false);
			button_panel.add(btns[i]);
		}
		pane.add(button_panel);

		// Graphics, sound and bubbles must exist before set_window_size, which draws through
		// clear_screen and positions the bubbles.
		graphics = new MJ_Graphics();
		graphics.Initialize(mainWnd);
		graphics.SetGSF(graphics_gsf);

		sound = new Sound();
		// Sound slot 0 is played by snd_tan and slot 1 by snd_fukidashi.
		sound.Initialize(2);
		sound.SetBuffer(0, Maujong.codebase_url + "res/sound/tan.wav");
		sound.SetBuffer(1, Maujong.codebase_url + "res/sound/fukidashi.wav");

		for(int i = 0; i < fukidashi.length; i++)
			fukidashi[i] = new FukidashiList();

		set_window_size();
		SetMenuChecks();
		SetMenuPlayerInfo();
		SetMenuChangeMentsu(false);
		SetMenuRestartKyoku(false);
		mainWnd.setLocation(window_placement.x, window_placement.y);
		mainWnd.setVisible(true);
	}

	//
	// ウィンドウの大きさ
	//
	public void set_window_size()
	{
		// Full size gives 800 by 600 with half = 300: a 600-wide table centred at (300, 300) and a
		// 200-pixel panel. Small size gives 640 by 480, half 220, centre (220, 240).
		now_small = small_size_flag;
		scr_w = now_small ? 640 : 800;
		scr_h = now_small ? 480 : 600;
		half = now_small ? 220 : 300;
		cx = half;
		cy = scr_h / 2;

		// A new back buffer and Graphics2D replace the old ones, so everything must be drawn
		// again; clear_screen at the end starts that.
		screen = new BufferedImage(scr_w, scr_h, BufferedImage.TYPE_INT_RGB);
		g = screen.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);

		if(view != null)
			pane.remove(view);
		// The view paints the buffer, then a two-pixel outline around neg_rect while neg_on is
		// set. The rectangle is copied to a local because other threads may replace it.
		view = new ImageComponent(screen) {
			public void paint(Graphics vg) {
				super.paint(vg);
				Rectangle r = neg_rect;
				if(neg_on && r != null) {
					vg.setColor(neg_color);
					vg.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
					vg.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 3);
				}
			}
		};
		view.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) { mouse_pressed(e); }
		});
		pane.add(view);
		view.setBounds(0, 0, scr_w, scr_h);
		// Buttons sit in the bottom 128 pixels of the side panel, 8 pixels in from each edge; at
		// full size that is x = 608, width 184.
		button_panel.setBounds(2 * half + 8, scr_h - 128, scr_w - 2 * half - 16, 120);
		pane.setPreferredSize(new Dimension(scr_w, scr_h));

		// Bubble anchors for the bottom, right, top and left seats, then the centre (index 4).
		fukidashi[0].setPosition(cx, cy + half - 75);
		fukidashi[1].setPosition(cx + half - 80, cy + 40);
		fukidashi[2].setPosition(cx, cy - half + 90);
		fukidashi[3].setPosition(cx - half + 80, cy + 40);
		fukidashi[4].setPosition(cx, cy - 20);
		for(int i = 0; i < fukidashi.length; i++)
			fukidashi[i].setContainer(pane);

		mainWnd.pack();
		clear_screen();
	}

	public void set_graphics()
	{
		// The screen is rebuilt only when the size option changed since the last build.
		graphics.SetGSF(graphics_gsf);
		if(now_small != small_size_flag)
			set_window_size();
	}

	//
	// メニュー
	//
	private void build_menu(JComponent root)
	{
		// Called twice, once for the menu bar and once for the popup; each action command
		// registers with the same model in both.
		JMenu m = new JMenu("ゲーム");
		add_item(m, "ゲーム開始", "start");
		add_item(m, "局の再開", "restart");
		add_item(m, "局の再現", "repeat");
		add_item(m, "局の読み込み...", "load");
		add_item(m, "面子変更...", "mentsu");
		m.addSeparator();
		add_item(m, "終了", "exit");
		root.add(m);

		m = new JMenu("情報");
		add_item(m, "ルール", "rule");
		JMenu pm = new JMenu("プレイヤー情報");
		// Commands pinfo0 to pinfo3 end with the player index, which actionPerformed reads back.
		for(int i = 0; i < 4; i++)
			add_item(pm, BASHO_NAME[i], "pinfo" + i);
		m.add(pm);
		add_check(m, "チャット", "chat");
		add_item(m, "チャットログ", "chatlog");
		root.add(m);

		m = new JMenu("ログ");
		add_check(m, "ログを取る", "log");
		add_item(m, "ログの書き出し...", "logout");
		add_item(m, "ログを消す", "logdel");
		root.add(m);

		m = new JMenu("オプション");
		add_check(m, "サウンド", "sound");
		add_check(m, "オープンモード", "open");
		add_check(m, "吹き出し", "fukidashi");
		add_check(m, "リーチ後自動ツモ切り", "reachauto");
		add_check(m, "自動了解", "ryokai");
		add_check(m, "コンピュータの成績を保存", "cominfo");
		add_check(m, "終了時に設定を保存", "autosave");
		add_check(m, "右クリックメニュー", "rclick");
		JMenu sm = new JMenu("速度");
		// Commands speed0 to speed4 form a radio group; actionPerformed stores the digit in
		// app.speed.
		String[] speed_name = {"ウェイトなし", "速い", "普通", "遅い", "とても遅い"};
		ButtonGroup bg = new ButtonGroup();
		for(int i = 0; i < speed_name.length; i++) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(speed_name[i]);
			share_model(item, "speed" + i);
			bg.add(item);
			sm.add(item);
		}
		m.add(sm);
		root.add(m);

		m = new JMenu("ヘルプ");
		add_item(m, "あばうと", "about");
		root.add(m);
	}

	private JMenuItem add_item(JMenu m, String name, String cmd)
	{
		JMenuItem item = new JMenuItem(name);
		share_model(item, cmd);
		m.add(item);
		return item;
	}

	private void add_check(JMenu m, String name, String cmd)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
		share_model(item, cmd);
		m.add(item);
	}

	// メニューバーとポップアップで同じ項目の状態を共有する
	private void share_model(JMenuItem item, String cmd)
	{
		// Only the first item registered for a command gets this listener. Later items take over
		// its model, so state set through set_check or set_enabled shows in both menus.
		ButtonModel model = (ButtonModel)menu_models.get(cmd);
		item.setActionCommand(cmd);
		if(model == null) {
			menu_models.put(cmd, item.getModel());
			item.addActionListener(this);
		}
		else
			item.setModel(model);
		// Text belongs to each item, not to the model, so every item is kept per command for
		// set_text.
		Vector v = (Vector)menu_items.get(cmd);
		if(v == null)
			menu_items.put(cmd, v = new Vector());
		v.add(item);
	}

	/**
	 * cmd must have been registered by build_menu; an unknown command has no model.
	 */
	private void set_check(String cmd, boolean b)
	{
		((ButtonModel)menu_models.get(cmd)).setSelected(b);
	}

	private boolean get_check(String cmd)
	{
		return ((ButtonModel)menu_models.get(cmd)).isSelected();
	}

	private void set_enabled(String cmd, boolean b)
	{
		((ButtonModel)menu_models.get(cmd)).setEnabled(b);
	}

	private void set_text(String cmd, String s)
	{
		Vector v = (Vector)menu_items.get(cmd);
		for(int i = 0; i < v.size(); i++)
			((JMenuItem)v.get(i)).setText(s);
	}

	// 設定の状態をメニューに反映
	private void SetMenuChecks()
	{
		set_check("sound", sound_flag);
		set_check("fukidashi", fukidashi_flag);
		set_check("reachauto", app.reachauto_flag);
		set_check("ryokai", app.auto_ryokai_flag);
		set_check("cominfo", app.com_info_save_flag);
		set_check("autosave", app.autosave_config);
		set_check("rclick", right_click_menu_flag);
		set_check("log", app.log_flag);
		// app.speed is clamped to 0 to 4, so a stored value out of range still selects a radio
		// item.
		set_check("speed" + Math.max(0, Math.min(4, app.speed)), true);
		// Start with the open-mode item enabled and chat unchecked.
		SetMenuOpenMode(1);
		SetMenuChat(false);
	}

	public void SetMenuOpenMode()
	{
		SetMenuOpenMode((app.server_flag || app.client_flag) ? 0 : 1);
	}

	// 0: 使用不可 (ネットワーク対戦、局の再生中)
	public void SetMenuOpenMode(int mode)
	{
		// A disabled item is always unchecked, while openmode_flag keeps its value.
		set_enabled("open", mode != 0);
		set_check("open", mode != 0 && openmode_flag);
	}

	public void SetMenuPlayerInfo()
	{
		for(int i = 0; i < 4; i++) {
			MJ_Player p = app.player[i];
			// With no player in slot i, the label falls back to the seat name for i and the item
			// is disabled.
			int pos = (p == null) ? i : p.basho_no;
			set_text("pinfo" + i, (pos >= 0 && pos < 4 ? BASHO_NAME[pos] : "") + (p == null ? "" : " : " + name(p)));
			set_enabled("pinfo" + i, p != null);
		}
	}

	public void SetMenuChangeMentsu(boolean b)
	{
		set_enabled("mentsu", b);
	}

	public void SetMenuRestartKyoku(boolean b)
	{
		set_enabled("restart", b);
		set_enabled("repeat", b);
	}

	public void SetMenuChat(boolean b)
	{
		set_check("chat", b);
	}

	//
	// メニュー・ボタンの処理 (イベントスレッド)
	//
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// Action buttons are told apart by their parent, and their answers go to button_pressed
		// instead of through command strings.
		if(src instanceof AbstractButton && ((AbstractButton)src).getParent() == button_panel) {
			button_pressed(src);
			return;
		}
		String cmd = e.getActionCommand();
		// Commands that act on the game run on the game thread through PostCommand; option toggles
		// only copy the item's check state into a flag.
		if(cmd.equals("start"))
			PostCommand(new Runnable() { public void run() { app.start_check(); } });
		else if(cmd.equals("exit"))
			exit_game();
		else if(cmd.equals("restart") || cmd.equals("repeat")) {
			final boolean repeat = cmd.equals("repeat");
			PostCommand(new Runnable() { public void run() {
				// On the game thread, nothing happens if player slot 0 is empty or a network game
				// is running.
				if(app.player[0] == null || app.server_flag || app.client_flag)
					return;
				app.restart_kyoku_flag = true;
				app.repeat_kyoku_flag = repeat;
			} });
		}
		else if(cmd.equals("load"))
			load_kyoku();
		else if(cmd.equals("mentsu"))
			PostCommand(new Runnable() { public void run() { app.CheckChangeMentsu(); } });
		else if(cmd.equals("rule"))
			ShowRuleWindow();
		else if(cmd.startsWith("pinfo")) {
			// The digit after "pinfo" is the player index, 0 to 3.
			final int n = cmd.charAt(5) - '0';
			PostCommand(new Runnable() { public void run() { app.ShowPlayerInfo(n); } });
		}
		else if(cmd.equals("chat")) {
			ShowChatWindow();
			SetMenuChat(app.dlgChat != null);
		}
		else if(cmd.equals("chatlog"))
			ShowChatLogWindow();
		else if(cmd.equals("log"))
			app.log_flag = get_check("log");
		else if(cmd.equals("logout"))
			PostCommand(new Runnable() { public void run() { app.log.FileOut(mainWnd); } });
		else if(cmd.equals("logdel"))
			PostCommand(new Runnable() { public void run() { app.log.Delete(); } });
		else if(cmd.equals("sound"))
			sound_flag = get_check("sound");
		else if(cmd.equals("open")) {
			openmode_flag = get_check("open");
			// Hands are redrawn on the game thread so the new open-mode setting shows at once.
			PostCommand(new Runnable() { public void run() { redraw_hands(); } });
		}
		else if(cmd.equals("fukidashi"))
			fukidashi_flag = get_check("fukidashi");
		else if(cmd.equals("reachauto"))
			app.reachauto_flag = get_check("reachauto");
		else if(cmd.equals("ryokai"))
			app.auto_ryokai_flag = get_check("ryokai");
		else if(cmd.equals("cominfo"))
			app.com_info_save_flag = get_check("cominfo");
		else if(cmd.equals("autosave"))
			app.autosave_config = get_check("autosave");
		else if(cmd.equals("rclick"))
			right_click_menu_flag = get_check("rclick");
		else if(cmd.startsWith("speed"))
			app.speed = cmd.charAt(5) - '0';
		else if(cmd.equals("about"))
			new MJD_About().DoModal(mainWnd);
	}

	private void load_kyoku()
	{
		JFileChooser fc = new JFileChooser(MJ_App.save_dir_plus + "kyoku");
		fc.setDialogTitle("局の読み込み");
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) { return f.isDirectory() || f.getName().toLowerCase().endsWith(".mjk"); }
			public String getDescription() { return "局ファイル (*.mjk)"; }
		});
		// Cancelling the chooser does nothing. Otherwise the load runs on the game thread, and
		// automatic loading is turned off if it fails.
		if(fc.showOpenDialog(mainWnd) != JFileChooser.APPROVE_OPTION)
			return;
		final String path = fc.getSelectedFile().getPath();
		PostCommand(new Runnable() { public void run() {
			app.SetAutoLoadKyokuParam(path);
			if(!app.LoadKyoku(path))
				app.auto_load_kyoku_flag = false;
		} });
	}

	private void exit_game()
	{
		// Clearing game_condition ends the wait loops that test it. notifyPick wakes a game thread
		// sleeping in PickMessage, so it sees the change at once.
		app.game_condition = 0;
		notifyPick();
	}

	//
	// ツールウィンドウ
	//
	public void ShowRuleWindow()
	{
		// Toggles: one call opens the rule dialog, the next disposes it.
		if(dlgRule == null) {
			dlgRule = new MJD_Rule(app);
			dlgRule.Show(mainWnd, app.rule);
		}
		else {
			dlgRule.dispose();
			dlgRule = null;
		}
	}

	public void ShowChatWindow()
	{
		// Toggles: an existing chat dialog is disposed. Otherwise one is created below the table
		// centre, preloaded with the local user's lines.
		if(app.dlgChat != null) {
			app.dlgChat.dispose();
			SetMenuChat(false);
			return;
		}
		app.dlgChat = new MJD_Chat(app);
		app.dlgChat.Create(mainWnd, cx, cy + half - 40);
		if(app.thisPlayer != null && app.thisPlayer.IsLocalPlayer())
			app.dlgChat.SetSerifus(((MJP_User)app.thisPlayer).getSerifus());
		SetMenuChat(true);
	}

	public void ShowChatLogWindow()
	{
		if(app.dlgChatLog != null)
			app.dlgChatLog.Show(!app.dlgChatLog.isShown());
	}

	//
	// メッセージ処理
	//
	// UIからの処理をゲームスレッドで実行させる
	void PostCommand(Runnable r)
	{
		// The command is queued before the notify, so a woken game thread finds it in ExeProcess.
		commands.add(r);
		notifyPick();
	}

	void notifyPick()
	{
		synchronized(pick_message_obj) {
			// message_flag records the wake-up, so PickMessage skips its wait if the notify
			// arrives before it starts waiting.
			message_flag = true;
			pick_message_obj.notify();
		}
	}

	public void ExeProcess()
	{
		// Pending network messages are counted first; PickMessage skips its sleep while any are
		// pending.
		if(app.netIF != null)
			app.netMessageCount = app.netIF.getRecvMessages();
		while(!commands.isEmpty()) {
			// Commands run in the order they were posted, and one posted by a running command runs
			// in the same pass.
			Runnable r = (Runnable)commands.remove(0);
			r.run();
		}
	}

	public void PickMessage()
	{
		// Runs queued commands, sleeps up to PICK_TIMEOUT unless a notify, a network message or a
		// stopped game is pending, then runs commands again so anything posted during the sleep
		// takes effect before returning.
		ExeProcess();
		synchronized(pick_message_obj) {
			if(!message_flag && app.netMessageCount == 0 && app.game_condition != 0) {
				try {
					pick_message_obj.wait(PICK_TIMEOUT);
				} catch(InterruptedException e) {}
			}
			// Cleared after waking, so the next call waits again.
			message_flag = false;
		}
		ExeProcess();
	}

	// ms > 0: 待ち時間を設定して戻る, 0: 設定した時間が過ぎるまで待つ
	public void timewait(int ms)
	{
		// Arming cancels any earlier wait, so only the latest deadline counts; bashogime calls
		// timewait(1000) and then timewait(0).
		if(ms > 0) {
			synchronized(timer) {
				if(wait_task != null)
					wait_task.cancel();
				wait_timer_flag = true;
				wait_task = new MJ_InterfaceWaitTimerTask(this);
				timer.schedule(wait_task, ms);
			}
			return;
		}
		// Waiting pumps messages instead of sleeping, so menu commands still run, and it ends as
		// soon as the game stops running.
		while(wait_timer_flag && (app.game_condition & MJ_App.G_RUNNING) != 0)
			PickMessage();
	}

	// 制限時間 (1/10秒単位)
	private void start_limit()
	{
		stop_limit();
		// A negative app.limit_time means no limit, so no task exists and limit_over stays false.
		if(app.limit_time < 0)
			return;
		synchronized(timer) {
			limit_time_timer_flag = app.limit_time;
			limit_task = new MJ_InterfaceLimitTimeTask(this);
			// Runs every 100 ms after a first 100 ms delay, one tick per tenth of a second.
			timer.scheduleAtFixedRate(limit_task, 100, 100);
		}
	}

	private void stop_limit()
	{
		synchronized(timer) {
			if(limit_task != null)
				limit_task.cancel();
			limit_task = null;
		}
	}

	private boolean limit_over()
	{
		// False whenever no limit is running, so callers may test it at any time; true once the
		// counter is zero or below.
		return limit_task != null && limit_time_timer_flag <= 0;
	}

	void NegTimerFunc()
	{
		// Each call flips the outline and counts down neg_count. With the 8 set by
		// neg_last_kawahai, the eighth call leaves it off and cancels the task.
		neg_on = !neg_on;
		if(--neg_count <= 0) {
			neg_on = false;
			synchronized(timer) {
				if(neg_task != null)
					neg_task.cancel();
			}
		}
		view.repaint();
	}

	//
	// 開始・終了
	//
	public void PutGameLogo()
	{
		if(now_small != small_size_flag)
			set_window_size();
		clear_screen();
		g.setFont(new Font("Dialog", Font.BOLD, 40));
		draw_string_c(Maujong.game_name, scr_w / 2, scr_h / 2 - 30, Color.yellow, Color.black);
		g.setFont(big_font);
		draw_string_c("ver. " + Maujong.version, scr_w / 2, scr_h / 2 + 10, Color.white, Color.black);
		g.setFont(font);
		draw_string_c(Maujong.copyright, scr_w / 2, scr_h / 2 + 40, Color.white, Color.black);
		InvalidateScreen();
	}

	public void end_game()
	{
		// Settings are saved before the timer, graphics, sound and network are released and the
		// window is disposed.
		if(app.autosave_config)
			app.save_config();
		timer.cancel();
		graphics.Dispose();
		sound.Dispose();
		if(app.netIF != null)
			app.netIF.Cleanup();
		mainWnd.dispose();
	}

	//
	// 画面
	//
	public void clear_screen()
	{
		// Table background over the left 2*half pixels, plain panel colour over the rest.
		graphics.PutTaku(0, 0, 2 * half, scr_h, g);
		g.setColor(PANEL_COLOR);
		g.fillRect(2 * half, 0, scr_w - 2 * half, scr_h);
		InvalidateScreen();
	}

	public void InvalidateScreen()
	{
		if(view != null)
			view.repaint();
	}

	public void put_text(int x, int y, String s, Color c1, Color c2)
	{
		// The shadow is drawn first, one pixel down and right, then the text in c1 over it.
		g.setColor(c2);
		g.drawString(s, x + 1, y + 1);
		g.setColor(c1);
		g.drawString(s, x, y);
	}

	private void draw_string_c(String s, int x, int y, Color c1, Color c2)
	{
		// x is the centre: half the string's width in the current font is subtracted.
		put_text(x - g.getFontMetrics().stringWidth(s) / 2, y, s, c1, c2);
	}

	public void set_initial_screen()
	{
		// Outside a round there are no dice, turn marker or wall-break marker; the centre and the
		// panel show only winds, names and scores.
		in_kyoku = false;
		sai1 = sai2 = 0;
		turn_pos = wareme_pos = -1;
		clear_screen();
		put_scores();
	}

	public void kyoku_initial()
	{
		in_kyoku = true;
		// Resets all per-round display state: the wall starts whole and no discard is marked,
		// hidden or laid sideways.
		for(int i = 0; i < 136; i++)
			yama_gone[i] = false;
		for(int i = 0; i < 4; i++) {
			reach_kawa[i] = -1;
			erased[i] = -1;
			hand_open[i] = false;
		}
		dora_shown = 0;
		sai1 = sai2 = 0;
		turn_pos = wareme_pos = -1;
		neg_plno = neg_index = -1;
		neg_rect = null;
		tsumo_rect = null;
		for(int i = 0; i < 14; i++)
			hand_rect[i] = null;
		invalid_buttons();
		// 山はまだ積まれていないので河と手牌は描かない
		clear_screen();
		draw_yama();
		put_scores();
	}

	public void SetScreenInKyoku()
	{
		in_kyoku = true;
		MJ_Ba ba = app.ba;
		for(int i = 0; i < 136; i++)
			yama_gone[i] = false;
		// Rebuilds display state from app.ba for a round already under way: tiles from tsumo_start
		// up to yama_next, wrapping at 136, are gone.
		for(int i = ba.tsumo_start; i != ba.yama_next; i = (i + 1) % 136)
			yama_gone[i] = true;
		// Dead-wall tiles taken for kans: the k-th lies rinshan_offset[k] places before
		// tsumo_start, so with tsumo_start 40 the first two are 38 and 39.
		final int[] rinshan_offset = {2, 1, 4, 3};
		for(int k = 0; k < ba.rinshan_index && k < 4; k++)
			yama_gone[(ba.tsumo_start - rinshan_offset[k] + 136) % 136] = true;
		dora_shown = Math.min(ba.doras, 5);
		for(int i = 0; i < 4; i++) {
			reach_kawa[i] = -1;
			erased[i] = -1;
			MJ_Player p = app.player[i];
			// Only seats 0 to 3 are set. A hand shows face up for the local player or when the
			// player's open_state_flag is set.
			if(p != null && p.basho_no >= 0 && p.basho_no < 4)
				hand_open[p.basho_no] = p.IsLocalPlayer() || p.open_state_flag;
		}
		clear_screen();
		draw_yama();
		for(int i = 0; i < 4; i++) {
			MJ_Player p = app.player[i];
			if(p == null)
				continue;
			draw_kawa(i);
			draw_tehai(p);
		}
		put_scores();
	}

	private void redraw_hands()
	{
		if(!in_kyoku)
			return;
		for(int i = 0; i < 4; i++) {
			if(app.player[i] != null)
				draw_tehai(app.player[i]);
		}
		InvalidateScreen();
	}

	public void put_scores()
	{
		draw_center();
		draw_panel();
		InvalidateScreen();
	}

	private int pos_of(int plno)
	{
		// Maps a player number to a seat position: the player's own basho_no when the slot is
		// filled, otherwise the offset from kijun_plno. For example, plno 1 with kijun 3 gives (1
		// - 3 + 4) % 4 = 2. Numbers outside 0 to 3 give -1.
		if(plno < 0 || plno > 3)
			return -1;
		if(app.player[plno] != null)
			return app.player[plno].basho_no;
		return (plno - app.kijun_plno + 4) % 4;
	}

	// 自家(下)から見た卓の座標 (中心からの相対) を位置 pos の画面座標に回す
	private Rectangle rot(int pos, int x, int y, int w, int h)
	{
		// Coordinates are given as for the bottom seat, with y growing toward that seat. Each case
		// turns them a quarter turn further and swaps width and height for the side seats. At full
		// size (cx = cy = 300), a 20 by 28 box at (0, 60) for seat 1 becomes x 360, y 280, 28 wide
		// and 20 high.
		switch(pos & 3) {
		case 1: return new Rectangle(cx + y, cy - x - w, h, w);
		case 2: return new Rectangle(cx - x - w, cy - y - h, w, h);
		case 3: return new Rectangle(cx - y - h, cy + x, h, w);
		default: return new Rectangle(cx + x, cy + y, w, h);
		}
	}

	private void fill_taku(Rectangle r)
	{
		graphics.PutTaku(r.x, r.y, r.width, r.height, g);
	}

	// 牌を描く  kind 0: 表, 1: 裏, 2: 立ち牌
	private Rectangle draw_hai(int pos, int x, int y, int hai, int kind, boolean side, boolean big)
	{
		// Standing tiles (kind 2) are drawn as a strip 12 or 15 pixels deep; side swaps width and
		// height for a tile laid crosswise.
		int w = big ? BW : SW;
		int h = kind == 2 ? (big ? 15 : 12) : (big ? BH : SH);
		if(side) {
			int t = w; w = h; h = t;
		}
		Rectangle r = rot(pos, x, y, w, h);
		// Orientation passed to the graphics: the seat position, or the previous position for a
		// sideways tile.
		int n = side ? (pos + 3) % 4 : pos % 4;
		if(kind == 0 && big)
			graphics.PutBigHai(r.x, r.y, r.width, r.height, hai, n, g);
		else if(kind == 0)
			graphics.PutSmallHai(r.x, r.y, r.width, r.height, hai, n, g);
		else if(kind == 1 && big)
			graphics.PutBigUraHai(r.x, r.y, r.width, r.height, n, g);
		else if(kind == 1)
			graphics.PutSmallUraHai(r.x, r.y, r.width, r.height, n, g);
		else if(big)
			graphics.PutBigTachiHai(r.x, r.y, r.width, r.height, n, g);
		else
			graphics.PutSmallTachiHai(r.x, r.y, r.width, r.height, n, g);
		return r;
	}

	private void darken(Rectangle r)
	{
		// Translucent black (alpha 110) over the tile, used for marked discards.
		g.setColor(new Color(0, 0, 0, 110));
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	// 中央の表示 (局名、本場、残り牌、サイコロ、各家の風と点数、リーチ棒)
	private void draw_center()
	{
		// The box is painted over its old contents, so every part of the centre display is drawn
		// again on each call.
		Rectangle box = rot(0, -CENTER, -CENTER, 2 * CENTER, 2 * CENTER);
		g.setColor(BOX_COLOR);
		g.fillRect(box.x, box.y, box.width, box.height);
		g.setColor(Color.black);
		g.drawRect(box.x, box.y, box.width, box.height);
		MJ_Ba ba = app.ba;
		if(in_kyoku) {
			g.setFont(big_font);
			draw_string_c(kyoku_name(), cx, cy + 2, Color.white, Color.black);
			g.setFont(font);
			draw_string_c(ba.honba + "本場", cx, cy + 17, Color.white, Color.black);
			draw_string_c("残り " + ba.hai_remain, cx, cy + 31, Color.white, Color.black);
		}
		// Dice appear once thrown, and a 1 is drawn in red.
		if(sai1 > 0) {
			int[] s = {sai1, sai2};
			for(int i = 0; i < 2; i++) {
				int x = cx - 20 + i * 24, y = cy - 32;
				g.setColor(Color.white);
				g.fillRect(x, y, 16, 16);
				g.setColor(s[i] == 1 ? Color.red : Color.black);
				g.drawString("" + s[i], x + 5, y + 13);
			}
		}
		for(int i = 0; i < 4; i++) {
			MJ_Player p = app.player[i];
			if(p == null || p.basho_no < 0 || p.basho_no > 3)
				continue;
			int pos = p.basho_no;
			// Wind label near each seat's edge of the box, yellow for the seat whose turn it is.
			Rectangle r = rot(pos, -8, CENTER - 20, 16, 16);
			String wind = (p.cha >= 0 && p.cha < 4) ? MJ_App.KAZE_NAME[p.cha] : "";
			draw_string_c(wind, r.x + 8, r.y + 13, pos == turn_pos ? Color.yellow : Color.white, Color.black);
			if(p.reach_flag != 0 && in_kyoku) {
				// A riichi stick along the box edge in front of each seat that declared riichi.
				Rectangle st = rot(pos, -30, CENTER - 6, 60, 4);
				g.setColor(Color.white);
				g.fillRect(st.x, st.y, st.width, st.height);
				g.setColor(Color.red);
				g.fillRect(st.x + st.width / 2 - 2, st.y + st.height / 2 - 2, 4, 4);
			}
			if(pos == wareme_pos) {
				// A red square marks the seat where the wall is broken, as set by put_wareme.
				Rectangle w = rot(pos, CENTER - 12, CENTER - 12, 8, 8);
				g.setColor(Color.red);
				g.fillRect(w.x, w.y, w.width, w.height);
			}
		}
	}

	private String kyoku_name()
	{
		// kyoku counts from 0; for example, 5 picks KAZE_NAME[1] and NUMBER_NAME[1].
		int k = app.ba.kyoku;
		return MJ_App.KAZE_NAME[(k / 4) % 4] + MJ_App.NUMBER_NAME[k % 4] + "局";
	}

	// 右側の表示 (局、ドラ、各家の名前と点数)
	private void draw_panel()
	{
		int x0 = 2 * half;
		g.setColor(PANEL_COLOR);
		// Clears the panel except its bottom 130 pixels, which hold the action buttons.
		g.fillRect(x0, 0, scr_w - x0, scr_h - 130);
		MJ_Ba ba = app.ba;
		int y = 20;
		if(in_kyoku) {
			put_text(x0 + 10, y, kyoku_name() + " " + ba.honba + "本場", Color.white, Color.black);
			put_text(x0 + 10, y + 18, "リーチ棒 " + ba.reach_bou + "  残り " + ba.hai_remain, Color.white, Color.black);
			put_text(x0 + 10, y + 40, "ドラ表示牌", Color.white, Color.black);
			// Up to dora_shown indicators, read from ba.yama at dora_pos(i) and placed 22 pixels
			// apart.
			for(int i = 0; i < dora_shown; i++) {
				graphics.PutSmallHai(x0 + 10 + i * 22, y + 46, SW, SH, ba.yama[dora_pos(i)], 0, g);
			}
		}
		y = 110;
		// Players are listed by seat position, 46 pixels per row; a position with no player is
		// skipped but keeps its row.
		for(int pos = 0; pos < 4; pos++) {
			MJ_Player p = null;
			for(int i = 0; i < 4; i++) {
				if(app.player[i] != null && app.player[i].basho_no == pos)
					p = app.player[i];
			}
			if(p == null)
				continue;
			Color c = pos == turn_pos ? Color.yellow : Color.white;
			String wind = (p.cha >= 0 && p.cha < 4) ? MJ_App.KAZE_NAME[p.cha] + " " : "";
			String state = p.auto_flag == 1 ? " (空席)" : p.auto_flag == 2 ? " (切断)" : "";
			put_text(x0 + 10, y + pos * 46, BASHO_NAME[pos] + " " + wind + name(p) + state, c, Color.black);
			// Scores are stored in hundreds and shown multiplied by 100.
			put_text(x0 + 20, y + pos * 46 + 18, (p.score * 100) + " 点", c, Color.black);
			if(p.reach_flag != 0 && in_kyoku)
				put_text(x0 + 120, y + pos * 46 + 18, "リーチ", Color.red, Color.black);
		}
	}

	// 山 (フルサイズのみ)
	private void draw_yama()
	{
		// The wall is not drawn in the small window or outside a round.
		if(now_small || !in_kyoku)
			return;
		MJ_Ba ba = app.ba;
		for(int w = 0; w < 4; w++) {
			// Wall side w goes to the seat of player (4 - w) % 4, so sides 0, 1, 2 and 3 go to
			// players 0, 3, 2 and 1.
			int pos = pos_of((4 - w) % 4);
			fill_taku(rot(pos, -YAMA_R0 + 6, YAMA_R0, 2 * YAMA_R0 - 12, SH + 6));
			for(int s = 0; s < 17; s++) {
				// Each side holds 17 stacks of two; for example, side 1 stack 3 uses 40 and 41.
				// idx is drawn last, 6 pixels nearer the centre, over idx + 1.
				int idx = w * 34 + s * 2;
				// Stacks run leftward from x = 150 in steps of SW.
				int x = 170 - SW * (s + 1);
				if(!yama_gone[idx + 1])
					draw_hai(pos, x, YAMA_R0 + 6, 0, 1, false, false);
				if(!yama_gone[idx]) {
					boolean dora = false;
					for(int i = 0; i < dora_shown; i++) {
						if(dora_pos(i) == idx)
							dora = true;
					}
					// A tile at a revealed indicator position is drawn face up.
					draw_hai(pos, x, YAMA_R0, ba.yama[idx], dora ? 0 : 1, false, false);
				}
			}
		}
	}

	private void draw_kawa(int plno)
	{
		int pos = pos_of(plno);
		if(pos < 0 || pos > 3)
			return;
		MJ_Ba ba = app.ba;
		// Clears the discard area, 172 wide and four rows deep, then redraws every discard.
		fill_taku(rot(pos, -60, KAWA_R0, 60 + 112, 4 * SH + 4));
		int x = -60;
		for(int k = 0; k < ba.kawa_max[plno]; k++) {
			// Six discards per row; from the 24th on, every tile stays in the fourth row and
			// extends it.
			int row = Math.min(k / 6, 3);
			if(k % 6 == 0 && k < 24)
				x = -60;
			// Condition bit 0, or being the riichi discard, lays a tile sideways; bit 1, or the
			// neg_last_kawahai mark, darkens it.
			boolean side = (ba.kawa_condition[k][plno] & 1) != 0 || k == reach_kawa[plno];
			Rectangle r = draw_hai(pos, x, KAWA_R0 + row * SH + (side ? SH - SW : 0), ba.kawa[k][plno], 0, side, false);
			if((ba.kawa_condition[k][plno] & 2) != 0 || (plno == neg_plno && k == neg_index))
				darken(r);
			// The newest discard's rectangle is kept for the blinking outline.
			if(k == ba.kawa_max[plno] - 1 && plno == ba.last_sutehai_plno)
				last_kawa_rect = r;
			x += side ? SH : SW;
		}
	}


	// 手牌と鳴いた面子
	private void draw_tehai(MJ_Player p)
	{
		int pos = p.basho_no;
		if(pos < 0 || pos > 3)
			return;
		// Only the bottom seat at full size uses big tiles.
		boolean big = pos == 0 && !now_small;
		int w = big ? BW : SW, h = big ? BH : SH;
		int m = big ? 46 : 36;
		// Clears the hand strip along the seat's edge, m pixels deep.
		fill_taku(rot(pos, -half + m, half - m, 2 * (half - m), m - 2));
		// Face up if the seat was opened by puttehai or SetScreenInKyoku, if the player is open,
		// or if open mode is both set and enabled.
		boolean open = hand_open[pos] || p.open_state_flag || (openmode_flag && get_check("open"));
		// Hand tiles sit along the outer edge; face-down tiles are drawn as standing strips
		// aligned to the same bottom line.
		int y = half - 6 - h;
		int x = -half + m + 4;
		MJ_Tehai t = p.tehai;
		if(pos == 0) {
			// Click areas are rebuilt on each draw, so erased or missing tiles leave null entries.
			java.util.Arrays.fill(hand_rect, null);
			tsumo_rect = null;
		}
		for(int i = 0; i < t.tehai_max; i++) {
			if(i != erased[pos]) {
				Rectangle r = open ? draw_hai(pos, x, y, t.tehai[i], 0, false, big)
					: draw_hai(pos, x, y + h - (big ? 15 : 12), 0, 2, false, big);
				if(pos == 0)
					hand_rect[i] = r;
			}
			// x advances even for the erased tile, leaving a gap where it was.
			x += w;
		}
		// The drawn tile goes 6 pixels to the right of the hand; an erased index of tehai_max or
		// more hides it.
		if(p.tsumohai >= 0 && !(erased[pos] >= t.tehai_max)) {
			x += 6;
			Rectangle r = open ? draw_hai(pos, x, y, p.tsumohai, 0, false, big)
				: draw_hai(pos, x, y + h - (big ? 15 : 12), 0, 2, false, big);
			if(pos == 0)
				tsumo_rect = r;
		}

		// 面子は右端から鳴いた順に並べる
		int mx = half - m;
		// Melds are laid from the right edge leftward in call order, 4 pixels apart.
		int my = half - 6 - SH;
		for(int k = 0; k < t.nakis; k++) {
			// naki_jun holds the meld type in bits 4 and 5 and the index into that type's arrays
			// in bits 0 to 3.
			int kind = t.naki_jun[k] & 0x30, n = t.naki_jun[k] & 0x0f;
			int[] hai = new int[4];
			int tiles = 3, side = -1, rel;
			boolean ankan = false;
			switch(kind) {
			case 0:
				for(int j = 0; j < 3; j++) hai[j] = t.minkou_hai[j][n];
				rel = (t.minkou_source[n] - p.player_no + 4) % 4;
				// The sideways slot depends on where the tile came from: rel 3 gives slot 0, rel 2
				// slot 1, otherwise slot 2 (slot 3 for an open kan).
				side = rel == 3 ? 0 : rel == 2 ? 1 : 2;
				break;
			case 16:
				for(int j = 0; j < 3; j++) hai[j] = t.minshun_hai[j][n];
				// For chii the called tile always goes in slot 0.
				side = 0;
				break;
			case 32:
				for(int j = 0; j < 4; j++) hai[j] = t.ankan_hai[j][n];
				tiles = 4;
				ankan = true;
				break;
			default:
				for(int j = 0; j < 4; j++) hai[j] = t.minkan_hai[j][n];
				tiles = 4;
				rel = (t.minkan_source[n] - p.player_no + 4) % 4;
				side = rel == 3 ? 0 : rel == 2 ? 1 : 3;
				break;
			}
			// 鳴いた牌 (hai[0]) を横向きの位置へ
			int[] order = new int[tiles];
			for(int j = 0, o = 1; j < tiles; j++)
				order[j] = (j == side) ? 0 : (side < 0 ? j : o++);
			// One sideways tile plus SW for each other tile: a pon is 28 + 40 = 68 pixels wide and
			// a concealed kan is 80.
			int width = (side >= 0 ? SH : 0) + SW * (side >= 0 ? tiles - 1 : tiles);
			mx -= width;
			int xx = mx;
			for(int j = 0; j < tiles; j++) {
				boolean sd = j == side;
				// A concealed kan shows its two outer tiles face down.
				int kindj = (ankan && (j == 0 || j == 3)) ? 1 : 0;
				draw_hai(pos, xx, my + (sd ? SH - SW : 0), hai[order[j]], kindj, sd, false);
				xx += sd ? SH : SW;
			}
			mx -= 4;
		}
	}

	public void put_wareme()
	{
		// The marker appears only when the rule enables it; ba.wareme is a player number,
		// converted here to a seat.
		wareme_pos = app.rule.wareme != 0 ? pos_of(app.ba.wareme) : -1;
		draw_center();
		InvalidateScreen();
	}

	public void put_dora(MJ_Ba ba, int n)
	{
		// The shown count only grows and is capped at 5; ba is not used.
		if(n + 1 > dora_shown)
			dora_shown = Math.min(n + 1, 5);
		draw_yama();
		draw_panel();
		InvalidateScreen();
	}

	public void throw_saikoro(int s1, int s2, MJ_Ba ba)
	{
		sai1 = s1;
		sai2 = s2;
		draw_center();
		InvalidateScreen();
	}

	public void delete_yamahai(int idx)
	{
		// The index wraps into 0 to 135, so -1 marks 135.
		yama_gone[(idx + 136) % 136] = true;
		draw_yama();
		draw_center();
		InvalidateScreen();
	}

	public void puttehai(MJ_Player p, boolean open)
	{
		int pos = p.basho_no;
		if(pos < 0 || pos > 3)
			return;
		// Makes the whole hand visible again and sets whether it shows face up.
		erased[pos] = -1;
		hand_open[pos] = open;
		draw_tehai(p);
		InvalidateScreen();
	}

	public void erase_tehai(MJ_Player p, int index)
	{
		int pos = p.basho_no;
		if(pos < 0 || pos > 3)
			return;
		// Leaves a gap at index until the next puttehai; an index past the hand hides the drawn
		// tile.
		erased[pos] = index;
		draw_tehai(p);
		InvalidateScreen();
	}

	// flag true: 手番の表示を消す, false: p の手番を表示する
	public void put_under_shadow(MJ_Player p, boolean flag)
	{
		turn_pos = flag ? -1 : p.basho_no;
		draw_center();
		draw_panel();
		InvalidateScreen();
	}

	public void put_kawa(MJ_Ba ba, MJ_Player p, int reach)
	{
		// With reach 1 the newest discard is recorded as the riichi tile, so this and later
		// redraws lay it sideways.
		if(reach == 1)
			reach_kawa[p.player_no] = ba.kawa_max[p.player_no] - 1;
		draw_kawa(p.player_no);
		draw_center();
		draw_panel();
		InvalidateScreen();
	}

	public void neg_last_kawahai()
	{
		neg_plno = app.ba.last_sutehai_plno;
		// Darkens the newest discard of the last discarder; with no discard yet, neg_plno stays -1
		// and nothing is marked.
		neg_index = neg_plno < 0 ? -1 : app.ba.kawa_max[neg_plno] - 1;
		if(neg_plno >= 0)
			draw_kawa(neg_plno);
		InvalidateScreen();
	}

	public void neg_last_kawahai(Color c)
	{
		int plno = app.ba.last_sutehai_plno;
		if(plno < 0)
			return;
		// Redrawing first refreshes last_kawa_rect, which becomes the outline's rectangle.
		draw_kawa(plno);
		neg_color = c;
		neg_rect = last_kawa_rect;
		neg_on = true;
		synchronized(timer) {
			if(neg_task != null)
				neg_task.cancel();
			// Restarts any earlier blink: eight toggles, 200 ms apart.
			neg_count = 8;
			neg_task = new MJ_InterfaceNegTimerTask(this);
			timer.schedule(neg_task, 200, 200);
		}
		InvalidateScreen();
	}

	public void put_mintsu(MJ_Player p)
	{
		draw_tehai(p);
		InvalidateScreen();
	}

	//
	// 吹き出しと音
	//
	public void CreateFukidashi(int pos, String text)
	{
		if(!fukidashi_flag || pane == null)
			return;
		// pos is clamped to 0 to 4, so an out-of-range value uses the nearest bubble slot.
		fukidashi[Math.max(0, Math.min(pos, 4))].createFukidashi(text);
		pane.repaint();
	}

	private int pan(int pos)
	{
		// Stereo pan by seat: the right seat +2000, the left seat -2000, the others centred.
		return pos == 1 ? 2000 : pos == 3 ? -2000 : 0;
	}

	public void snd_tan(MJ_Player p)
	{
		if(sound_flag)
			sound.Play(0, pan(p.basho_no));
	}

	public void snd_fukidashi(int pos)
	{
		if(sound_flag)
			sound.Play(1, pan(pos));
	}

	private void declare(MJ_Player p, String text)
	{
		// Bubble and sound appear only for players whose auto_fukidashi_flag is set, and the sound
		// also needs bubbles enabled.
		if(p.auto_fukidashi_flag && p.basho_no >= 0 && p.basho_no < 4) {
			CreateFukidashi(p.basho_no, text);
			if(fukidashi_flag)
				snd_fukidashi(p.basho_no);
		}
	}

	public void pon(MJ_Player p) { declare(p, "ポン"); }
	public void chii(MJ_Player p) { declare(p, "チー"); }
	public void kan(MJ_Player p) { declare(p, "カン"); }
	public void ron(MJ_Player p) { declare(p, "ロン"); }
	public void tsumo(MJ_Player p) { declare(p, "ツモ"); }
	public void pre_reach(MJ_Player p) { declare(p, "リーチ"); }

	public void reach(MJ_Ba ba, MJ_Player p)
	{
		put_scores();
	}

	//
	// 操作ボタン
	//
	private void show_buttons(boolean reach, boolean tsumo, boolean kan, boolean kyushu,
			boolean pon, boolean chii, boolean ron, boolean pass)
	{
		// The riichi toggle is reset each time, so a choice does not carry over to the next turn.
		btn_reach.setSelected(false);
		btn_reach.setVisible(reach);
		btn_tsumo.setVisible(tsumo);
		btn_kan.setVisible(kan);
		btn_kyushu.setVisible(kyushu);
		btn_pon.setVisible(pon);
		btn_chii.setVisible(chii);
		btn_ron.setVisible(ron);
		btn_pass.setVisible(pass);
		button_panel.revalidate();
		pane.repaint();
	}

	public void invalid_buttons()
	{
		// input_mode is cleared first, so the event thread stops accepting answers for a choice
		// that is over.
		input_mode = IN_NONE;
		show_buttons(false, false, false, false, false, false, false, false);
	}

	// ボタンの処理 (イベントスレッド)
	private void button_pressed(Object src)
	{
		// input_mode is read once, so the whole mapping uses one mode even if the game thread
		// changes it.
		int mode = input_mode;
		int sel = -1;
		if(mode == IN_SUTEHAI) {
			if(src == btn_tsumo) sel = 0x2000;
			else if(src == btn_kan) sel = 0x200;
			else if(src == btn_kyushu) sel = 0x1000;
		}
		else if(mode == IN_NAKI) {
			if(src == btn_pon) sel = 1;
			else if(src == btn_kan) sel = 2;
			else if(src == btn_chii) sel = 3;
			else if(src == btn_ron) sel = 6;
			else if(src == btn_pass) sel = 0;
		}
		else if(mode == IN_CHANKAN) {
			if(src == btn_ron) sel = 1;
			else if(src == btn_pass) sel = 0;
		}
		// Taken only from a visible button and only while no answer is pending, so the first
		// answer wins.
		if(sel >= 0 && ((AbstractButton)src).isVisible() && user_sel < 0) {
			user_sel = sel;
			notifyPick();
		}
	}

	// 卓のクリック (イベントスレッド)
	private void mouse_pressed(MouseEvent e)
	{
		// Right clicks open the popup when enabled and are never taken as answers.
		if(e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			if(right_click_menu_flag)
				popup.show(view, e.getX(), e.getY());
			return;
		}
		Point pt = e.getPoint();
		int sel = -1;
		if(input_mode == IN_SUTEHAI) {
			// A hand slot counts only where sel_ok allows; the drawn tile answers 13.
			for(int i = 0; i < 14; i++) {
				if(hand_rect[i] != null && hand_rect[i].contains(pt) && sel_ok[i])
					sel = i;
			}
			if(tsumo_rect != null && tsumo_rect.contains(pt) && sel_ok[13])
				sel = 13;
			// With the riichi toggle pressed, 0x100 is added to the slot, so 13 becomes 0x10D.
			if(sel >= 0 && btn_reach.isVisible() && btn_reach.isSelected())
				sel |= 0x100;
		}
		else if(input_mode == IN_BASHOGIME) {
			for(int i = 0; i < 4; i++) {
				// Only cards not yet taken (value above 3) can be picked.
				if(basho_rect[i] != null && basho_rect[i].contains(pt) && basho_cards[i] > 3)
					sel = i;
			}
		}
		if(sel >= 0 && user_sel < 0) {
			user_sel = sel;
			notifyPick();
		}
	}

	// ゲームが止まったか、局の再開が指示されたか
	private boolean interrupted()
	{
		return (app.game_condition & MJ_App.G_RUNNING) == 0 || app.restart_kyoku_flag;
	}

	//
	// 打牌の選択
	//
	public int sutehai(MJ_Player p)
	{
		MJP_User u = (MJP_User)p;
		// machi is indexed by tile kind, the drawn tile masked with 0x3f.
		boolean tsumo = p.tsumohai >= 0 && p.machi[p.tsumohai & 0x3f] != 0;
		boolean reach = p.tsumohai >= 0 && p.reachability();
		boolean under_reach = p.reach_flag != 0;
		// After riichi only slot 13, the drawn tile, can be clicked.
		for(int i = 0; i < 14; i++)
			sel_ok[i] = !under_reach || i == 13;
		user_sel = -1;
		show_buttons(reach, tsumo, u.kanables > 0, p.kyushukyuhai_check(), false, false, false, false);
		// The mode is set after the buttons, so no click is taken before they show the right
		// choice.
		input_mode = IN_SUTEHAI;
		start_limit();
		// Pumps messages until an answer arrives. A stopped game or a restart request breaks out,
		// and an expired limit discards the drawn tile (13).
		while(user_sel < 0) {
			PickMessage();
			if(interrupted())
				break;
			if(limit_over())
				user_sel = 13;
		}
		stop_limit();
		invalid_buttons();
		// With no answer, as after an interruption, 13 is returned.
		return user_sel < 0 ? 13 : user_sel;
	}

	public int kan_sub(MJ_Player p)
	{
		MJP_User u = (MJP_User)p;
		// With one possible kan or none there is nothing to choose, and 0 is returned.
		if(u.kanables <= 1)
			return 0;
		Image[] img = new Image[6];
		int mask = 0;
		// One image of four identical tiles per candidate, at most four; mask bit k enables entry
		// k.
		for(int k = 0; k < u.kanables && k < 4; k++) {
			img[k] = hai_image(new int[] {u.kanable[k], u.kanable[k], u.kanable[k], u.kanable[k]}, 4);
			mask |= 1 << k;
		}
		MJD_Select sel = new MJD_Select(app);
		sel.Create(mask, img);
		sel.DoModal(mainWnd, small_size_flag, false);
		// Polls messages until the dialog closes; on interruption the dialog is destroyed and 0 is
		// returned.
		while(sel.dlg_alive != 0) {
			PickMessage();
			if(interrupted()) {
				sel.Destroy();
				return 0;
			}
		}
		return sel.selected;
	}

	// 選択ダイアログ用の牌の画像
	private Image hai_image(int[] hai, int n)
	{
		// n small tiles side by side, n*SW pixels wide.
		BufferedImage img = new BufferedImage(SW * n, SH, BufferedImage.TYPE_INT_RGB);
		Graphics ig = img.getGraphics();
		for(int i = 0; i < n; i++)
			graphics.PutSmallHai(i * SW, 0, SW, SH, hai[i], 0, ig);
		ig.dispose();
		return img;
	}

	//
	// 鳴きの選択
	//
	public boolean no_naki_check()
	{
		return false;
	}

	public void PrepareKoe(MJ_Player p, int hai, int nakability)
	{
		koe_select = null;
		user_sel = -1;
		// Pon for bit 0, chii for any of bits 2 to 4, ron for bit 5, kan for bit 1; pass is always
		// offered.
		show_buttons(false, false, false, false, (nakability & 1) != 0, (nakability & 0x1c) != 0,
			(nakability & 0x20) != 0, true);
		btn_kan.setVisible((nakability & 2) != 0);
		input_mode = IN_NAKI;
		start_limit();
	}

	/**
	 * Called again and again by the game thread. Returns -2 while undecided, -1 for pass or an
	 * expired limit, 1, 2 and 6 for pon, kan and ron, and a code from select_chii for chii.
	 */
	public int naki(MJ_Player p, int hai, int nakability)
	{
		if(limit_over()) {
			CleanKoe();
			return -1;
		}
		// A chii dialog is open or has just closed: keep waiting, start over on cancel, or return
		// the chosen entry's code.
		if(koe_select != null) {
			if(koe_select.dlg_alive != 0)
				return -2;
			int s = koe_select.selected;
			koe_select = null;
			if(s < 0) {
				// 取り消し: 選び直し
				PrepareKoe(p, hai, nakability);
				return -2;
			}
			CleanKoe();
			return koe_select_code[s];
		}
		// The first call for a discard shows the buttons and starts the limit.
		if(input_mode != IN_NAKI)
			PrepareKoe(p, hai, nakability);
		int sel = user_sel;
		if(sel < 0)
			return -2;
		switch(sel) {
		case 1:
			if((nakability & 1) == 0) break;
			CleanKoe();
			return 1;
		case 2:
			if((nakability & 2) == 0) break;
			CleanKoe();
			return 2;
		case 6:
			if((nakability & 0x20) == 0) break;
			CleanKoe();
			return 6;
		case 3:
			return select_chii(p, hai, nakability);
		case 0:
			CleanKoe();
			return -1;
		}
		// An answer this discard does not allow is dropped, so the player can choose again.
		user_sel = -1;
		return -2;
	}

	// チーの形と赤5の有無を選ぶ
	private int select_chii(MJ_Player p, int hai, int nakability)
	{
		// For each allowed shape (bit 4, 8 or 0x10: called tile lowest, highest or middle) the two
		// hand tiles are kind plus use[s].
		int kind = hai & 0x3f;
		final int[][] use = {{1, 2}, {-2, -1}, {-1, 1}};
		final int[] bit = {4, 8, 0x10};
		int[] code = new int[6];
		Image[] img = new Image[6];
		int mask = 0, count = 0, last = -1;
		for(int s = 0; s < 3; s++) {
			if((nakability & bit[s]) == 0)
				continue;
			int a = kind + use[s][0], b = kind + use[s][1];
			boolean both = red_and_plain(p, a) || red_and_plain(p, b);
			// For example, kind 5 with shape 1 uses 3 and 4, so run = {3, 4, 5}.
			int lo = Math.min(kind, Math.min(a, b));
			int[] run = {lo, lo + 1, lo + 2};
			// 0x100 なしは手牌の後ろ (赤5) を使う
			int[] red = run.clone();
			// When red and plain copies are both in the hand, the default entry marks each tile
			// with kind % 9 == 4 by 0x40, and a second, unmarked entry gets code | 0x100.
			for(int i = 0; both && i < 3; i++)
				if(red[i] % 9 == 4)
					red[i] |= 0x40;
			code[s] = 3 + s;
			img[s] = hai_image(red, 3);
			mask |= 1 << s;
			last = s;
			count++;
			if(both) {
				code[3 + s] = (3 + s) | 0x100;
				img[3 + s] = hai_image(run, 3);
				mask |= 1 << (3 + s);
				count++;
			}
		}
		// No allowed shape, so the answer is dropped and naki keeps waiting.
		if(count == 0) {
			user_sel = -1;
			return -2;
		}
		// A single option is returned at once; otherwise a dialog opens and naki collects its
		// result on later calls.
		if(count == 1) {
			CleanKoe();
			return code[last];
		}
		koe_select_code = code;
		koe_select = new MJD_Select(app);
		koe_select.Create(mask, img);
		koe_select.DoModal(mainWnd, small_size_flag, false);
		return -2;
	}

	// 手牌に赤と普通の両方があるか (マスク付きの search で赤を区別する)
	private boolean red_and_plain(MJ_Player p, int kind)
	{
		return p.tehai.search(kind | 0x40, 0, 0, 0x7f) >= 0 && p.tehai.search(kind, 0, 0, 0x7f) >= 0;
	}

	public void CleanKoe()
	{
		// Ends a call choice: stops the limit, closes any chii dialog or sub window and hides the
		// buttons.
		stop_limit();
		if(koe_select != null) {
			koe_select.Destroy();
			koe_select = null;
		}
		if(subWnd != null) {
			subWnd.setVisible(false);
			subWnd.dispose();
			subWnd = null;
		}
		invalid_buttons();
	}

	public int chankan(MJ_Player p, int hai, int fromPlno)
	{
		// The first call only shows ron and pass and returns -1. Later calls return -1 until
		// answered, then 1 for ron, or 0 for pass or an expired limit.
		if(input_mode != IN_CHANKAN) {
			user_sel = -1;
			show_buttons(false, false, false, false, false, false, true, true);
			input_mode = IN_CHANKAN;
			start_limit();
			return -1;
		}
		if(limit_over())
			user_sel = 0;
		if(user_sel < 0)
			return -1;
		int r = user_sel;
		stop_limit();
		invalid_buttons();
		return r;
	}

	//
	// 場所決め
	//
	public void bashogime(boolean first)
	{
		MJ_Player[] pl = app.player;
		// Seats are drawn only at the first start of a local game; otherwise each player simply
		// takes cha equal to its slot.
		if(!first || app.server_flag || app.client_flag) {
			for(int i = 0; i < 4; i++)
				pl[i].cha = i;
			return;
		}
		int[] cards = new int[4];
		for(int i = 0; i < 4; i++)
			cards[i] = 27 + i;
		// Fisher-Yates shuffle of the four cards.
		for(int i = 3; i > 0; i--) {
			int j = rand.nextInt(i + 1), t = cards[i];
			cards[i] = cards[j];
			cards[j] = t;
		}
		int[] wind = new int[4];
		// face keeps the shuffled values for drawing, because cards slots are overwritten with
		// player indexes as they are taken.
		int[] face = cards.clone();
		basho_cards = cards;
		for(int i = 0; i < 4; i++)
			basho_label[i] = null;
		in_kyoku = false;
		clear_screen();
		draw_bashogime(face);
		for(int i = 0; i < 4; i++) {
			// Each player picks a card, and an invalid pick falls back to the first untaken one.
			int k = pl[i].bashogime(cards);
			if((app.game_condition & MJ_App.G_RUNNING) == 0)
				return;
			if(k < 0 || k > 3 || cards[k] <= 3)
				for(k = 0; cards[k] <= 3; k++) {}
			wind[i] = cards[k] - 27;
			cards[k] = i;
			basho_label[k] = MJ_App.KAZE_NAME[wind[i]] + " : " + name(pl[i]);
			draw_bashogime(face);
		}
		// The result stays on screen for a second unless speed is 0.
		if(app.speed > 0) {
			timewait(1000);
			timewait(0);
		}
		basho_cards = null;
		// 引いた風の席に着く
		MJ_Player[] np = new MJ_Player[4];
		// Reorders app.player so slot w holds the player who drew wind w; a player who drew wind 2
		// moves to slot 2, and kijun_plno follows this player.
		for(int i = 0; i < 4; i++) {
			np[wind[i]] = pl[i];
			pl[i].cha = wind[i];
		}
		for(int i = 0; i < 4; i++) {
			pl[i] = np[i];
			if(pl[i] == app.thisPlayer)
				app.kijun_plno = i;
		}
	}

	private void draw_bashogime(int[] face)
	{
		graphics.PutTaku(cx - 150, cy - 60, 300, 120, g);
		put_text(cx - 40, cy - 40, "場所決め", Color.white, Color.black);
		for(int i = 0; i < 4; i++) {
			int x = cx - 100 + i * 52;
			// Click boxes for user_bashogime, 52 pixels apart starting at cx - 100.
			basho_rect[i] = new Rectangle(x, cy - 20, BW, BH);
			if(basho_label[i] == null)
				graphics.PutBigUraHai(x, cy - 20, BW, BH, 0, g);
			else {
				graphics.PutBigHai(x, cy - 20, BW, BH, face[i], 0, g);
				put_text(x - 8, cy + 32, basho_label[i], Color.white, Color.black);
			}
		}
		InvalidateScreen();
	}

	public int user_bashogime(int[] cards)
	{
		basho_cards = cards;
		user_sel = -1;
		input_mode = IN_BASHOGIME;
		// Loops until a valid, untaken card is clicked, resetting user_sel each pass so an invalid
		// click does not stick. A stopped game or an expired limit ends the loop with -1, which
		// bashogime replaces with the first free card.
		while(user_sel < 0 || cards[user_sel] <= 3) {
			user_sel = -1;
			PickMessage();
			if((app.game_condition & MJ_App.G_RUNNING) == 0)
				break;
			if(user_sel < 0 && limit_over())
				break;
		}
		input_mode = IN_NONE;
		return user_sel;
	}

	//
	// 結果
	//
	private BufferedImage res_img;
	private Graphics2D res_g;
	private int res_y;

	private void res_begin(int height)
	{
		// The result image is 400 wide; the caller sizes its height from what will be drawn.
		res_img = new BufferedImage(400, height, BufferedImage.TYPE_INT_RGB);
		res_g = res_img.createGraphics();
		res_g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		res_g.setColor(PANEL_COLOR);
		res_g.fillRect(0, 0, 400, height);
		res_g.setFont(font);
		res_y = 6;
	}

	private void res_line(String s, Color c, Font f)
	{
		res_g.setFont(f);
		// res_y grows by the font size plus 6 before drawing, so each baseline sits 4 pixels above
		// the new res_y.
		res_y += f.getSize() + 6;
		res_g.setColor(c);
		res_g.drawString(s, 12, res_y - 4);
	}

	private void res_hai(int[] hai, int n, int x)
	{
		for(int i = 0; i < n; i++)
			graphics.PutSmallHai(x + i * SW, res_y, SW, SH, hai[i], 0, res_g);
	}

	// 手牌と面子を1行に描く (agari_hai が 0 以上なら離して置く)
	private void res_tehai(MJ_Player p, int agari_hai)
	{
		MJ_Tehai t = p.tehai;
		res_hai(t.tehai, t.tehai_max, 12);
		// Melds follow the hand with 4-pixel gaps, and the winning tile is set apart the same way.
		int x = 12 + t.tehai_max * SW + 4;
		if(agari_hai >= 0) {
			res_hai(new int[] {agari_hai}, 1, x);
			x += SW + 4;
		}
		int[] hai = new int[4];
		for(int k = 0; k < t.nakis; k++) {
			int kind = t.naki_jun[k] & 0x30, n = t.naki_jun[k] & 0x0f;
			int tiles = kind == 0 || kind == 16 ? 3 : 4;
			for(int j = 0; j < tiles; j++)
				hai[j] = kind == 0 ? t.minkou_hai[j][n] : kind == 16 ? t.minshun_hai[j][n]
					: kind == 32 ? t.ankan_hai[j][n] : t.minkan_hai[j][n];
			res_hai(hai, tiles, x);
			x += tiles * SW + 4;
		}
		res_y += SH + 4;
	}

	private void res_dora(String label, int[] hai, int n)
	{
		res_g.setColor(Color.white);
		res_g.setFont(font);
		res_g.drawString(label, 12, res_y + 18);
		res_hai(hai, n, 100);
		res_y += SH + 4;
	}

	private void res_scores(int[] sc_inc)
	{
		for(int i = 0; i < 4; i++) {
			MJ_Player p = app.player[i];
			// The change is shown signed and in points: +80 stored shows " +8000", and zero shows
			// nothing.
			String inc = sc_inc[i] == 0 ? "" : (sc_inc[i] > 0 ? " +" : " -") + Math.abs(sc_inc[i]) * 100;
			res_line(name(p) + " : " + p.score * 100 + inc, Color.white, font);
		}
	}

	private static String name(MJ_Player p)
	{
		return p == null || p.name == null ? "" : p.name;
	}

	private void res_show()
	{
		// The drawing context is released before the image goes to the result dialog.
		res_g.dispose();
		MJD_Result r = new MJD_Result();
		r.Create(res_img, false, small_size_flag);
		r.DoModal(app);
	}

	// n 番目のドラ表示牌の山の位置 (裏ドラはその次)
	private int dora_pos(int n)
	{
		// Counts back from tsumo_start: tsumo_start 10 gives 276 % 136 = 4 for the first indicator
		// and 2 for the second; adding 272 keeps the value positive.
		return (app.ba.tsumo_start - 6 - 2 * n + 272) % 136;
	}

	public void agari(MJ_Calc calc, int plno, int fromPlno, int[] sc_inc)
	{
		MJ_Player p = app.player[plno];
		MJ_Ba ba = app.ba;
		int yakus = 0;
		// Awarded yaku are counted to size the image: 18 pixels each, plus 32 for the ura-dora
		// row.
		for(int i = 0; i < 46; i++)
			if(calc.yaku[i] != 0) yakus++;
		res_begin(200 + yakus * 18 + (p.reach_flag != 0 ? 32 : 0));
		String from = fromPlno < 0 ? "ツモ" : "ロン (" + name(app.player[fromPlno]) + ")";
		res_line(name(p) + "  " + from, Color.yellow, big_font);
		// Winning tile: the drawn tile for tsumo, otherwise calc.atarihai.
		res_tehai(p, p.tsumohai >= 0 ? p.tsumohai : calc.atarihai);
		int[] dora = new int[5];
		for(int i = 0; i < ba.doras && i < 5; i++)
			dora[i] = ba.yama[dora_pos(i)];
		res_dora("ドラ表示牌", dora, Math.min(ba.doras, 5));
		if(p.reach_flag != 0) {
			for(int i = 0; i < ba.uradoras && i < 5; i++)
				dora[i] = ba.yama[(dora_pos(i) + 1) % 136];
			res_dora("裏ドラ表示牌", dora, Math.min(ba.uradoras, 5));
		}
		// Yaku are listed in yaku_jun display order.
		for(int j = 0; j < 46; j++) {
			int i = yaku_jun[j];
			if(calc.yaku[i] != 0)
				res_line(RULE.YAKU_NAME[i] + "  " + calc.yaku[i] + "飜", Color.white, font);
		}
		res_line(calc.fu + "符 " + (calc.han - 2) + "飜 " + SCORE_KIND_NAME[calc.score_kind] + " " + calc.score + "点",
			Color.yellow, big_font);
		res_scores(sc_inc);
		res_show();
	}

	public void ryuukyoku(MJ_App app, int[] sc_inc)
	{
		int tenpais = 0;
		// Each tenpai hand adds a row of tiles, so 36 pixels are reserved per tenpai player.
		for(int i = 0; i < 4; i++)
			if(app.player[i].tenpai_flag == 1) tenpais++;
		res_begin(180 + tenpais * 36);
		res_line("流局", Color.yellow, big_font);
		for(int i = 0; i < 4; i++) {
			MJ_Player p = app.player[i];
			res_line(name(p) + " : " + (p.tenpai_flag == 1 ? "テンパイ" : "ノーテン"), Color.white, font);
			if(p.tenpai_flag == 1)
				res_tehai(p, -1);
		}
		res_scores(sc_inc);
		res_show();
	}

	public void chonbo(MJ_App app, int plno, int[] sc_inc, String reason)
	{
		MJ_Player p = app.player[plno];
		res_begin(190);
		res_line("チョンボ : " + name(p), Color.yellow, big_font);
		res_line(reason == null ? "チョンボ" : reason, Color.white, font);
		res_tehai(p, -1);
		res_scores(sc_inc);
		res_show();
	}

	public void nagare(String reason)
	{
		nagare(reason, null);
	}

	public void nagare(String reason, MJ_Player p)
	{
		res_begin(70);
		res_line("流局 : " + reason, Color.yellow, big_font);
		if(p != null)
			res_line(name(p), Color.white, font);
		res_show();
	}

	public void end_hanchan(int[] rank)
	{
		res_begin(140);
		res_line("終局", Color.yellow, big_font);
		// Players are listed from first place down; players with equal rank each get their own
		// line.
		for(int r = 0; r < 4; r++) {
			for(int i = 0; i < 4; i++) {
				MJ_Player p = app.player[i];
				if(rank[i] == r)
					res_line((r + 1) + "位  " + name(p) + "  " + p.score * 100 + "点", Color.white, font);
			}
		}
		// 半荘の結果は局の自動保存の対象にしない
		boolean save = app.auto_save_kyoku_flag;
		app.auto_save_kyoku_flag = false;
		res_show();
		app.auto_save_kyoku_flag = save;
	}
}
