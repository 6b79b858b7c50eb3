package com.telvelor.hypertalk;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds, presses and waits for what the program shows, on the event thread, as a user would.
 */
public final class Gui {

	public static <T> T onEdt(Callable<T> call) throws Exception {
		if (EventQueue.isDispatchThread())
			return call.call();
		FutureTask<T> task = new FutureTask<T>(call);
		EventQueue.invokeLater(task);
		return task.get();
	}

	/** Polls until the check gives something other than null or false. */
	public static <T> T waitFor(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			T value = onEdt(check);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(100);
		}
	}

	/** The showing components of a type in every window, in the order they were added. */
	public static <T> List<T> showing(Class<T> type) throws Exception {
		return onEdt(() -> {
			List<T> found = new ArrayList<T>();
			for (Window window : Window.getWindows())
				collect(window, type, found);
			return found;
		});
	}

	private static <T> void collect(Component component, Class<T> type, List<T> found) {
		if (!component.isShowing())
			return;
		if (type.isInstance(component))
			found.add(type.cast(component));
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				collect(child, type, found);
	}

	/** Presses the first showing, enabled button with this text, once there is one. */
	public static void click(String text) throws Exception {
		AbstractButton button = waitFor(() -> {
			for (AbstractButton b : showing(AbstractButton.class))
				if (text.equals(b.getText()) && b.isEnabled())
					return b;
			return null;
		});
		// Later, not now: a press may open a modal box that would hold this thread.
		EventQueue.invokeLater(button::doClick);
	}

	/** Waits for a message box, closes it and gives its message. */
	public static String dismissMessage() throws Exception {
		JOptionPane pane = waitFor(() -> showing(JOptionPane.class).stream().findFirst().orElse(null));
		onEdt(() -> {
			SwingUtilities.getWindowAncestor(pane).dispose();
			return null;
		});
		return String.valueOf(pane.getMessage());
	}
}
