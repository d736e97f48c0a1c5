package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of one section of /strings.txt, which is read once for all instances. A line
 * "[section]" starts a section, and each line "key<TAB>text" in it gives the text of a key;
 * "\n" in a text is a line break. A key the file does not hold stands for itself.
 */
public final class LocalizedStrings {

    private static Hashtable texts; // "section<TAB>key" to text

    private String section;

    public LocalizedStrings(String section) {
        this.section = section;
        if (texts == null) {
            texts = load();
        }
    }

    public final String lookup(String key) {
        String text = (String) texts.get(section + "\t" + key);
        return (text != null) ? text : key;
    }

    private Hashtable load() {
        Hashtable table = new Hashtable();
        StringBuffer sb = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            reader.close();
        } catch (Exception e) {
            System.out.println("LocalizedStrings.load: " + e);
        }
        String lines[] = TextGeoUtils.split(
                TextGeoUtils.normalizeLineEndings(sb.toString()), '\n');
        String name = "";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int tabAt = line.indexOf('\t');
            if (line.startsWith("[") && line.endsWith("]")) {
                name = line.substring(1, line.length() - 1);
            } else if (tabAt > 0) {
                table.put(name + "\t" + line.substring(0, tabAt),
                        TextGeoUtils.unescapeNewlines(line.substring(tabAt + 1)));
            }
        }
        return table;
    }
}
