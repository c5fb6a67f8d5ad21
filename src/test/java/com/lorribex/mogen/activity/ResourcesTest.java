/*
 * Checks that every R.type.name that the sources under src/main/java and stubs refer to resolves
 * to a real resource of this package. The names are found by a regular-expression scan of the
 * source text. Each one is then looked up through reflection on the nested R classes and checked
 * against the resource's name. Layouts must also inflate and drawables must also decode.
 */
package com.lorribex.mogen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Each R.type.name the sources use, read from the sources themselves. */
	private static Set<String> usedNames() throws IOException {
		// A TreeSet drops repeated references and keeps the names sorted, so failures are reported
		// in a stable order.
		Set<String> used = new TreeSet<String>();
		// Group 1 is the type and group 2 is the name, so "R.layout.main" becomes "layout/main";
		// the \b keeps the R from being read as the end of a longer identifier.
		Pattern p = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
		// The paths are relative, so the test must run with the module directory as its working
		// directory.
		for (String root : new String[] { "src/main/java", "stubs" }) {
			// try-with-resources closes the stream, which holds open directory handles while the
			// walk is in progress.
			try (Stream<Path> files = Files.walk(Paths.get(root))) {
				// The cast turns the stream's iterator method into an Iterable, so an enhanced for
				// loop can walk it.
				for (Path f : (Iterable<Path>) files::iterator) {
					// Path.endsWith compares whole path elements, so only a file named exactly
					// R.java is skipped, which keeps the R class from counting its own fields as
					// uses.
					if (!f.toString().endsWith(".java") || f.endsWith("R.java"))
						continue;
					Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
					while (m.find())
						used.add(m.group(1) + "/" + m.group(2));
				}
			}
		}
		return used;
	}

	/** Every number of the given R that the code uses names its resource; layouts inflate, drawables decode. */
	@Test
	public void everyUsedRNumberResolvesToItsResource() throws Exception {
		// The themed wrapper gives the inflated layouts a theme to resolve their attributes from.
		Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.R.style.Theme_Light_NoTitleBar);
		Set<String> used = usedNames();
		// Fails at once if the scan finds few names, for example from a wrong working directory,
		// instead of passing over an almost empty set.
		assertEquals(true, used.size() > 200);
		for (String name : used) {
			String[] tn = name.split("/");
			// R.layout is the nested class R$layout, so the type picks the class and the name
			// picks its static int field.
			int id = Class.forName(R.class.getName() + "$" + tn[0]).getField(tn[1]).getInt(null);
			// The resource name must be the package, a colon, then type/name, which shows the
			// number points to the resource it is named after.
			assertEquals(name, "com.lorribex.mogen.activity:" + name, c.getResources().getResourceName(id));
			if (tn[0].equals("layout"))
				assertNotNull(name, LayoutInflater.from(c).inflate(id, null));
			if (tn[0].equals("drawable"))
				assertNotNull(name, BitmapFactory.decodeResource(c.getResources(), id));
		}
	}
}
