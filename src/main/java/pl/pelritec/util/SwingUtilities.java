/*
 * Keyboard helpers for Swing windows: moving focus forward or backward from a key event, and
 * binding Escape to hide a window, dispose it, or post a closing event. Each install method maps
 * Escape in the component's WHEN_IN_FOCUSED_WINDOW input map, so the key works wherever focus sits
 * in that window. All three use the same keystroke, so installing a second one on the same
 * component replaces the first binding.
 */
package pl.pelritec.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SwingUtilities {
	
public static void transferFocusAndConsume(KeyEvent ke) {
	transferFocusAndConsume(ke, true);
}


/**
 * Shift held moves focus to the previous component, otherwise to the next; consuming keeps the key
 * from also being handled as normal input.
 */
public static void transferFocusAndConsume(KeyEvent ke, boolean consume) {
	if(ke.isShiftDown()) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
	} else {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
	}
	if(consume) {
		ke.consume();
	}
	
}

public static void installHideWindowOnEscapeKeyAction(JComponent component, final Window window) {
	if(component != null && window != null) {
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"installHideWindowOnEscapeKeyAction");
		component.getActionMap().put("installHideWindowOnEscapeKeyAction",new AbstractAction() {
		    public void actionPerformed(ActionEvent e) {
		        // Only hides: the window keeps its resources and can be shown again, unlike the
		        // dispose variant.
		        window.setVisible(false);
		    }
		});
	} else {
		throw new NullPointerException("Parameters of installHideWindowOnEscapeKeyAction(...) must be not-null");
	}
}

public static void installDisposeWindowOnEscapeKeyAction(JComponent component, final Window window) {
	if(component != null && window != null) {
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"installDisposeWindowOnEscapeKeyAction");
		component.getActionMap().put("installDisposeWindowOnEscapeKeyAction",new AbstractAction() {
		    public void actionPerformed(ActionEvent e) {
		        window.dispose();
		    }
		});
	} else {
		throw new NullPointerException("Parameters of installDisposeWindowOnEscapeKeyAction(...) must be not-null");
	}
}

public static void installFireWindowClosingEventOnEscapeKeyAction(JComponent component, final Window window) {
	if(component != null && window != null) {
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"installFireWindowClosingOnEscapeKeyAction");
		component.getActionMap().put("installFireWindowClosingOnEscapeKeyAction",new AbstractAction() {
		    public void actionPerformed(ActionEvent e) {
		        fireWindowClosingEvent(window);
		    }
		});
	} else {
		throw new NullPointerException("Parameters of installFireWindowClosingOnEscapeKeyAction(...) must be not-null");
	}
}

public static void fireWindowClosingEvent(Window window) {
	if(window == null) {
		return;
	}
	// Posts to the system event queue, so the event is handled later on the event dispatch thread,
	// through the window's listeners and, for JFrame or JDialog, its default close operation. A
	// null window is ignored, while the install methods throw.
	window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
}


}
