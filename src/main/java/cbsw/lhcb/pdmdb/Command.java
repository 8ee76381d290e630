/*
 * Runs one step of the test sequence, with its attributes read from XML. When the first word of
 * content names a public static String method of TesterSequence, that handler gets the remaining
 * words. Otherwise content goes to the module tester, and the response, read with a 10 s timeout,
 * is passed to the post handler or joined with '|'. The result fills the step's text field and
 * turns its button green or red, so both setters must run before go or clearStatus.
 */
package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One <command> of the sequence. content is a TesterSequence handler and its arguments, or a line
 * for the module tester whose response goes to the handler named by post.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Command {
	@XmlAttribute
	String label;
	@XmlAttribute
	private String content;
	@XmlAttribute
	private String post;
	private JTextField statusTF;
	private JButton button;

	public void go() throws Exception {
		String[] word=content.trim().split("\\s+");
		String result;
		try {
			Method handler=handler(word[0]);
			if (handler!=null) {
				result=(String)handler.invoke(null,(Object)Arrays.copyOfRange(word,1,word.length));
			} else {
				PdmdbModuleTester.exec(content);
				// Advanced before reading, because readResponse rejects a line whose sequence
				// number differs from rxSeq.
				PdmdbModuleTester.rxSeq++;
				String[] response=PdmdbModuleTester.readResponse(10000);
				result=post==null?String.join("|",response):(String)handler(post).invoke(null,(Object)response);
			}
		} catch (InvocationTargetException e) {
			// Unwraps the exception so callers see the handler's own exception.
			throw e.getCause() instanceof Exception?(Exception)e.getCause():e;
		}
		statusTF.setText(result);
		button.setBackground(result.startsWith("OK")?Color.GREEN:Color.RED);
		TesterSequence.logMessage(label+": "+result+"\n");
	}

	/*
	 * The public static String name(String[]) of TesterSequence, or null.
	 */
	private static Method handler(String name) {
		try {
			Method method=TesterSequence.class.getMethod(name,String[].class);
			// A method of that name that is not static or does not return String counts as absent,
			// so the content goes to the tester.
			return Modifier.isStatic(method.getModifiers()) && method.getReturnType()==String.class?method:null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public void clearStatus() {
		statusTF.setText("");
		button.setBackground(null);
	}

	public void setStatusTextField(JTextField statusTF) {
		this.statusTF=statusTF;
	}

	public void setButton(JButton button) {
		this.button=button;
	}
}
