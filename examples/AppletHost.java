/*
 * Does the hosting web page's part for the applet: creates AppletApplication, calls init(), then
 * reads stdin line by line. Each line is a public method's name and its arguments, separated by
 * tabs; the call is made on the applet and its result printed on one line. At the end of stdin it
 * calls stop().
 *
 *   java --add-exports java.base/sun.security.x509=ALL-UNNAMED \
 *        --add-exports java.base/sun.security.util=ALL-UNNAMED \
 *        --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
 *        -cp app/target/belvadex.jar examples/AppletHost.java < calls.txt
 */
import belvadex.app.applet.AppletApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

public class AppletHost
{
	public static void main(String[] args) throws Exception
	{
		AppletApplication applet = new AppletApplication();
		applet.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			if (line.isEmpty())
				continue;
			String[] words = line.split("\t", -1);
			String[] values = Arrays.copyOfRange(words, 1, words.length);
			Method method = null;
			for (Method m : AppletApplication.class.getMethods())
				if (m.getName().equals(words[0]) && m.getParameterCount() == values.length)
					method = m;
			if (method == null)
			{
				System.out.println("no method " + words[0] + " with " + values.length + " arguments");
				continue;
			}
			Object[] arguments = new Object[values.length];
			for (int i = 0; i < values.length; i++)
			{
				Class<?> type = method.getParameterTypes()[i];
				arguments[i] = type == boolean.class ? (Object) Boolean.valueOf(values[i])
						: type == int.class ? (Object) Integer.valueOf(values[i]) : values[i];
			}
			System.out.println(method.invoke(applet, arguments));
		}
		applet.stop();
		System.exit(0);
	}
}
