package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in helper: the seed data of the stand-ins, read once on first use from standin/seed.json on the class
 * path. Each stand-in reads (and changes in memory) its own top-level section, e.g. Seed.section("standard").
 */
public final class Seed {

    private static JSONObject root;

    private Seed() {
    }

    public static synchronized JSONObject root() {
        if (root == null) {
            try (InputStream in = Seed.class.getResourceAsStream("/standin/seed.json")) {
                root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    /**
     * The section of that name; an empty one (kept in the tree) when the file has none.
     */
    public static synchronized JSONObject section(String name) {
        JSONObject section = root().getJSONObject(name);
        if (section == null) {
            section = new JSONObject(true);
            root.put(name, section);
        }
        return section;
    }
}
