/*
 * Builds a fixed-size Swing window in which a user picks a merchant id, charset, signing type and
 * algorithm, types plain text and a transaction code, and then either signs or verifies.
 * getMainPanel creates and places every component, wires the confirm button and then calls init,
 * which fills the combo boxes, so init must run after the combo boxes exist. On a click, the
 * selected radio item picks the branch. Signing fills a SignParameterObject and writes the result
 * of MerchantSignTool.sign into the cipher text area. Verifying fills a VerifyParameterObject from
 * both text areas and shows the boolean result. Failures are reported in message dialogs instead
 * of being thrown.
 */
package com.melvitix.payment.client.ui;

import com.melvitix.payment.client.core.MerchantSignTool;
import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.entity.SignParameterObject;
import com.melvitix.payment.client.entity.VerifyParameterObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 签名验签工具UI界面
 * 
 */
public class SignTool extends JFrame {

	/**
	 * Uses a null layout, so every child is placed only by its setBounds coordinates, and moving
	 * one control means adjusting the numbers of its neighbours by hand.
	 */
	private JPanel mainPanel;
	private JLabel signLabel;
	private JScrollPane signScrollPane;
	private JTextArea signTextArea;

	private JLabel plainLabel;
	private JScrollPane plainScrollPane;
	private JTextArea plainTextArea;

	private JLabel merIdLabel;
	/**
	 * Filled with the keys of the merchant map, and the toString of the selected key becomes the
	 * merchant id.
	 */
	private JComboBox merIdCombobox;

	private JLabel charsetLabel;
	private JComboBox charsetCombobox;

	private JLabel typeLabel;
	/**
	 * Read by index, not by text, so the order of addItem calls in init fixes the type codes 0 to
	 * 4.
	 */
	private JComboBox typeCombobox;

	private JLabel algorithmLabel;
	private JComboBox algorithmCombobox;

	private JLabel transIdLabel;
	private JTextField transIdField;

	private JButton sumbitButton;

	/**
	 * These two items form one exclusive group, so when signRadioItem is not selected the click
	 * handler treats the action as verification.
	 */
	private JRadioButtonMenuItem signRadioItem;
	private JRadioButtonMenuItem verifyRadioItem;
	private ButtonGroup radioItems;

	public SignTool() {
		this.setSize(805, 800);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setResizable(false);
		this.setTitle("签名验签工具");

		// The content pane is built before setVisible, so all components appear on the first
		// paint.
		this.setContentPane(getMainPanel());

		// Passing null centers the window on the screen.
		this.setLocationRelativeTo(null);
		this.setVisible(true);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	private JPanel getMainPanel() {
		mainPanel = new JPanel();
		mainPanel.setLayout(null);

		this.merIdLabel = new JLabel();
		this.merIdLabel.setBounds(40, 20, 50, 27);
		this.merIdLabel.setText("商户号:");
		mainPanel.add(this.merIdLabel);

		this.merIdCombobox = new JComboBox();
		this.merIdCombobox.setBounds(90, 20, 240, 25);
		mainPanel.add(this.merIdCombobox);

		this.charsetLabel = new JLabel();
		this.charsetLabel.setBounds(400, 20, 50, 27);
		this.charsetLabel.setText("字符集:");
		mainPanel.add(this.charsetLabel);

		this.charsetCombobox = new JComboBox();
		this.charsetCombobox.setBounds(450, 20, 240, 25);
		mainPanel.add(this.charsetCombobox);

		this.typeLabel = new JLabel();
		this.typeLabel.setBounds(40, 60, 50, 27);
		this.typeLabel.setText("类　型:");
		mainPanel.add(this.typeLabel);

		this.typeCombobox = new JComboBox();
		this.typeCombobox.setBounds(90, 60, 240, 25);
		mainPanel.add(this.typeCombobox);

		this.algorithmLabel = new JLabel();
		this.algorithmLabel.setBounds(400, 60, 50, 27);
		this.algorithmLabel.setText("算　法:");
		mainPanel.add(this.algorithmLabel);

		this.algorithmCombobox = new JComboBox();
		this.algorithmCombobox.setBounds(450, 60, 240, 25);
		mainPanel.add(this.algorithmCombobox);

		this.radioItems = new ButtonGroup();

		// Created already selected, which makes signing the default mode.
		this.signRadioItem = new JRadioButtonMenuItem("签名", true);
		this.signRadioItem.setBounds(100, 100, 50, 27);
		this.verifyRadioItem = new JRadioButtonMenuItem("验签");
		this.verifyRadioItem.setBounds(240, 100, 50, 27);
		this.radioItems.add(this.signRadioItem);
		this.radioItems.add(this.verifyRadioItem);
		mainPanel.add(this.signRadioItem);
		mainPanel.add(this.verifyRadioItem);

		this.transIdLabel = new JLabel();
		this.transIdLabel.setBounds(400, 100, 50, 27);
		this.transIdLabel.setText("交易码:");
		mainPanel.add(this.transIdLabel);

		this.transIdField = new JTextField();
		this.transIdField.setBounds(450, 100, 240, 25);
		mainPanel.add(this.transIdField);

		this.plainLabel = new JLabel();
		this.plainLabel.setBounds(30, 150, 30, 27);
		this.plainLabel.setText("明文:");
		mainPanel.add(this.plainLabel);

		this.plainScrollPane = new JScrollPane();
		this.plainTextArea = new JTextArea();
		this.plainScrollPane.setBounds(70, 150, 720, 270);
		this.plainScrollPane.setViewportView(this.plainTextArea);
		mainPanel.add(this.plainScrollPane);

		this.signLabel = new JLabel();
		this.signLabel.setBounds(30, 430, 30, 27);
		this.signLabel.setText("密文:");
		mainPanel.add(this.signLabel);

		this.signScrollPane = new JScrollPane();
		this.signTextArea = new JTextArea();
		this.signScrollPane.setBounds(70, 430, 720, 270);
		this.signScrollPane.setViewportView(this.signTextArea);
		mainPanel.add(this.signScrollPane);

		this.sumbitButton = new JButton();
		this.sumbitButton.setBounds(700, 720, 85, 27);
		this.sumbitButton.setText("确定");
		this.sumbitButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Trimming first means whitespace-only text is rejected as empty, and this check
				// applies to both modes.
				if (plainTextArea.getText() == null || plainTextArea.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(null, "明文不能为空!");
					return;
				}
				if (signRadioItem.isSelected()) {
					SignParameterObject sign = new SignParameterObject();
					sign.setMerchantId(merIdCombobox.getSelectedItem().toString());
					sign.setPlain(plainTextArea.getText().trim());
					sign.setCharset(charsetCombobox.getSelectedItem().toString());
					// The index matches the digit in the label, for example "3-文件签名" gives type 3.
					sign.setType(typeCombobox.getSelectedIndex());
					sign.setTransId(transIdField.getText().trim());
					sign.setAlgorithm(algorithmCombobox.getSelectedItem().toString());
					// The window has no file field: for type 3 the plain text is the file path.
					sign.setCheckFilePath(sign.getPlain());
					// Prints the parameter object to standard output before signing.
					System.out.println(sign);
					try {
						// The returned signature replaces whatever the cipher text area held
						// before.
						signTextArea.setText(MerchantSignTool.sign(sign));
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(null, "签名失败：" + e1.getMessage());
					}
				} else {
					// Verification needs a signature as well as plain text, so an empty cipher
					// area stops here.
					if (signTextArea.getText() == null || signTextArea.getText().trim().length() == 0) {
						JOptionPane.showMessageDialog(null, "密文不能为空!");
						return;
					}

					VerifyParameterObject verify = new VerifyParameterObject();
					verify.setPlain(plainTextArea.getText().trim());
					verify.setPlainCharset(charsetCombobox.getSelectedItem().toString());
					verify.setSign(signTextArea.getText().trim());
					// Verification uses the chosen charset for the plain text and the signature, and
					// the fixed signature element name ds:Signature.
					verify.setSignCharset(charsetCombobox.getSelectedItem().toString());
					verify.setType(typeCombobox.getSelectedIndex());
					verify.setAlgorithm(algorithmCombobox.getSelectedItem().toString());
					verify.setSignatureLable("ds:Signature");
					verify.setCheckFilePath(verify.getPlain());
					try {
						// A false result still shows a dialog; only an exception leads to the
						// failure message below.
						boolean result = MerchantSignTool.verify(verify);
						JOptionPane.showMessageDialog(null, "验签结果：" + result);
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(null, "验签失败：" + e1.getMessage());
					}
				}
			}

		});
		mainPanel.add(this.sumbitButton);
		// Errors during init are caught so the window is still built; the dialog is parented on
		// this frame.
		try {
			this.init();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "初始化错误：" + e.getMessage());
		}
		return mainPanel;
	}

	/**
	 * Adds only the map keys, not the names, in the map's own iteration order; the charset and
	 * algorithm strings are passed unchanged to the parameter objects.
	 */
	private void init() {
		Map map = CebMerchantProperties.getMerchantIdAndCNNameMap();
		Object[] entries = map.entrySet().toArray();
		for (Object object : entries) {
			Map.Entry entry = (Map.Entry) object;
			this.merIdCombobox.addItem(entry.getKey());
		}

		this.charsetCombobox.addItem("GBK");
		this.charsetCombobox.addItem("UTF-8");

		this.typeCombobox.addItem("0-普通签名");
		this.typeCombobox.addItem("1-XML签名使用JDK方式");
		this.typeCombobox.addItem("2-XML签名使用Apache方式");
		this.typeCombobox.addItem("3-文件签名");
		this.typeCombobox.addItem("4-URL签名");

		this.algorithmCombobox.addItem("MD5withRSA");
		this.algorithmCombobox.addItem("SHA1WithRSA");
		this.algorithmCombobox.addItem("DSAwithSHA1");
		this.algorithmCombobox.addItem("RSAwithSHA1");
		this.algorithmCombobox.addItem("HMAC-SHA1");

	}

	/**
	 * Creating the frame is enough to show it, because the constructor calls setVisible.
	 */
	public static void main(String[] args) {
		new SignTool();
	}
}
