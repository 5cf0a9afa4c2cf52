/*
 * Tests PropertiesHelper in both plain and XML properties formats. A file written by
 * java.util.Properties is read through a file: URI. The test expects values to come back trimmed,
 * a set value to survive save and reload, and unknown keys to give null.
 */
package com.obrivel.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class PropertiesHelperTest {

	@Test
	public void readSetSavePlainAndXml() throws Exception {
		File dir = Files.createTempDirectory("props").toFile();
		// The same steps run twice: first on a.properties with the plain constructor, then on
		// a.xml with the XML flag set.
		for (boolean xml : new boolean[] { false, true }) {
			File file = new File(dir, xml ? "a.xml" : "a.properties");
			Properties props = new Properties();
			props.setProperty("name", " old ");
			FileOutputStream fos = new FileOutputStream(file);
			if (xml) {
				props.storeToXML(fos, "");
			} else {
				props.store(fos, "");
			}
			fos.close();

			String path = file.toURI().toString();
			PropertiesHelper helper = xml ? new PropertiesHelper(path, true) : new PropertiesHelper(path);
			assertEquals("old", helper.getProperty("name"));
			helper.setProperty("added", " new ");
			helper.save();

			PropertiesHelper again = xml ? new PropertiesHelper(path, true) : new PropertiesHelper(path);
			assertEquals("new", again.getProperty("added"));
			assertNull(again.getProperty("missing"));
		}
		// a missing file is logged, and the helper stays empty
		assertNull(new PropertiesHelper(new File(dir, "none").getPath()).getProperty("name"));
	}
}
