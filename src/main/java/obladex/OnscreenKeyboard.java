/*
 * Builds an on-screen keyboard shown as a card inside a parent card layout: an entry field and
 * close button sit above an inner card layout with one card of key buttons per page string.
 * activateKeyabord records the target field, clears the entry field and shows this keyboard's
 * card. Key presses then edit the entry field, and the return key shows the parent card again,
 * copies the entry text into the target and fires its end-of-edit event. The close button only
 * switches back, leaving the target untouched.
 */
package obladex;

import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;

public class OnscreenKeyboard {

	private CardLayout		m_ParentLayout;
	private String			m_ParentLayoutCardName;
	private String			m_MyLayoutCardName;
	private Layout			m_Layout;
	private TextField		m_TargetField;
	private TextField		m_EntryField;

	public OnscreenKeyboard(CardLayout parentLayout, String parentLayoutCardName, String myLayoutCardName) {

		m_ParentLayout			= parentLayout;
		m_ParentLayoutCardName	= parentLayoutCardName;
		m_MyLayoutCardName		= myLayoutCardName;

		String[]	_pages = {
						"",
						""
			};

		CardLayout	_cardLayout		= UWKit.newCardLayout();
		Layout		_mainLayout		= UWKit.newLayout();

		m_EntryField				= UWKit.newTextField(new SimpleVariable(""), 18.0, 20);
		Button		_closeButton	= UWKit.newButton("â˜’");

		_mainLayout.add(m_EntryField, "growx,split");
		_mainLayout.add(_closeButton, "wrap,aligny center");
		_mainLayout.add(_cardLayout, "");

		final int	_cardCount		= 2;
		// Single-element array so the key lambdas can share and change the shown page index, which
		// a plain effectively-final local would not allow.
		final int[]	_currentCard 	= new int[1];

		for(int ippage=0; ippage<_pages.length; ippage++) {
			String	__page = _pages[ippage];
			Layout	__layout = UWKit.newLayout();
			// Cards are named by page index ("0", "1", ...), the names that the page-cycling and
			// ordinary key handlers select.
			_cardLayout.addCard("" + ippage, __layout);

			for(int i=0; i<__page.length(); i++) {
				String	layoutConstraints = "w 60, h 60";
				// Every fifth key ends a row (i = 4, 9, 14 ...), so keys lay out five 60-by-60
				// buttons per row.
				if(i%5 == 4)
					layoutConstraints += ",wrap";

				final String	_key = "" + __page.substring(i, i + 1);

				Button			_button = UWKit.newButton(_key);
				__layout.add(_button, layoutConstraints);

				if("\u00e2\u2021\u00a7".contentEquals(_key)) {
					_button.addActionListener(() -> {
					int currentCard = _currentCard[0];
						currentCard++;
						// With two cards, page 1 advances to 2, which wraps back to 0.
						if(currentCard >= _cardCount)
							currentCard = 0;
						_currentCard[0] = currentCard;
						_cardLayout.selectCard("" + currentCard);
					});
					continue;
				}

				if("\u00e2\u2020\ufffd".contentEquals(_key)) {
					_button.addActionListener(() -> {
						String	fieldText = m_EntryField.getFieldText();
						if(fieldText.length() > 0) {
							m_EntryField.setFieldText(fieldText.substring(0, fieldText.length() - 1));
						}
					});
					continue;
				}

				if("â†©".contentEquals(_key)) {
					_button.addActionListener(() -> {
						m_ParentLayout.selectCard(m_ParentLayoutCardName);
						m_TargetField.setFieldText(m_EntryField.getFieldText());
						m_TargetField.fireOnEndEdit(true);
					});
					continue;
				}

				// Ordinary keys append their character and return to the first page, so another
				// page lasts for one keystroke.
				_button.addActionListener(() -> {
					m_EntryField.setFieldText(m_EntryField.getFieldText() + _key);
					int currentCard = 0;
					_currentCard[0] = currentCard;
					_cardLayout.selectCard("" + currentCard);
				});
			}
		}

		_closeButton.addActionListener(() -> {
			m_ParentLayout.selectCard(m_ParentLayoutCardName);
		});

		m_Layout = _mainLayout;
	}


	public Layout getLayout() {
		return m_Layout;
	}


	public void activateKeyabord(TextField targetField) {
		// The return key handler writes into this field, so this call must come before that key is
		// pressed.
		m_TargetField = targetField;
		m_EntryField.setFieldText("");
		m_ParentLayout.selectCard(m_MyLayoutCardName);
	}

}
