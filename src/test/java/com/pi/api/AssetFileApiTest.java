/*
 * Exercises the Asset, File and Download APIs against the real files under src/main/assets and the
 * app's data folder. Contents must arrive intact, whether as text, as Base64 or as a copied file.
 * Any path that leaves the data folder, a missing source or a target that cannot be written must
 * answer code 2 and write nothing. Each test starts the game, calls through page or Download, and
 * then compares the files on disk byte for byte with the asset source.
 */
package com.pi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pi.api.base.Download;
import com.pi.util.PathUtils;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AssetFileApiTest extends ApiTestBase {
    /**
     * Root under which every written path must land; the escape checks look in its parent folder
     * for stray files.
     */
    private File data;

    @Before
    public void setUp() {
        startGame();
        data = new File(PathUtils.getExternalAppDataPath(), "data");
    }

    private static byte[] asset(String name) throws Exception {
        // The path is relative, so it resolves against the working directory; the tests must run
        // from the module root, where src/main/assets sits.
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }

    @Test
    public void assetReadsTextAndBase64() throws Exception {
        int id = page.init("Asset");
        String answer = page.call("Asset", id, "getStringFromAsset", "[\"run_config.json\"]");
        assertEquals(0, code(answer));
        assertEquals(new String(asset("run_config.json"), StandardCharsets.UTF_8), value(answer));
        answer = page.call("Asset", id, "getBase64FromAsset", "[\"app/game/index.html\"]");
        // Decoding and comparing bytes proves the transport keeps every byte intact, beyond what a
        // text comparison would show.
        assertArrayEquals(asset("app/game/index.html"), Base64.decode((String) value(answer), Base64.DEFAULT));

        // Code 2 marks failure; a missing asset must fail for both the text read and the Base64
        // read.
        assertEquals(2, code(page.call("Asset", id, "getStringFromAsset", "[\"missing.json\"]")));
        assertEquals(2, code(page.call("Asset", id, "getBase64FromAsset", "[\"missing.png\"]")));
    }

    @Test
    public void copyAssetToDataCopiesFromFirstAppInsideDataOnly() throws Exception {
        int id = page.init("Asset");
        // The source is just index.html, yet the copy must match app/game/index.html, so the name
        // is looked up below that folder and not at the asset root.
        String answer = page.call("Asset", id, "copyAssetToData", "[\"index.html\",\"web/copy.html\"]");
        // Passing answer as the message shows the full reply whenever the code is not 0.
        assertEquals(answer, 0, code(answer));
        assertArrayEquals(asset("app/game/index.html"), Files.readAllBytes(new File(data, "web/copy.html").toPath()));
        // The descriptor list from /proc/self/fd must not hold the copy, so the copy's stream was
        // closed; the canonical form matches the link targets read there.
        assertFalse(openFiles().contains(new File(data, "web/copy.html").getCanonicalFile().toPath()));

        // ../escaped.html would resolve beside data, so the call must be refused and no file may
        // appear there.
        assertEquals(2, code(page.call("Asset", id, "copyAssetToData", "[\"index.html\",\"../escaped.html\"]")));
        assertFalse(new File(data.getParentFile(), "escaped.html").exists());
        assertEquals(2, code(page.call("Asset", id, "copyAssetToData", "[\"missing.html\",\"web/m.html\"]")));
        // a destination below a file cannot be written
        assertEquals(2, code(page.call("Asset", id, "copyAssetToData", "[\"index.html\",\"web/copy.html/m.html\"]")));
    }

    /** The files this process holds open. */
    private static List<Path> openFiles() throws Exception {
        List<Path> open = new ArrayList<>();
        // Each entry is a symbolic link to what the descriptor refers to; this needs a host with a
        // Linux /proc.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close between listing and reading, the directory stream's
                    // own among them, so an IOException just skips it.
                    open.add(Files.readSymbolicLink(fd));
                } catch (IOException closedMeanwhile) {
                    // not open any more
                }
            }
        }
        return open;
    }

    @Test
    public void downloadMakesTheFolderAndCopiesAssetsAndFilesWithAnAnswer() throws Exception {
        // Download is used directly, not through the bridge; each lambda records only the result
        // code, in call order.
        Download download = new Download();
        List<Integer> codes = new ArrayList<>();
        download.mkdir(r -> codes.add(r.code), "saves/slot1");
        assertTrue(new File(data, "saves/slot1").isDirectory());
        File copy = new File(data, "saves/run_config.json");
        download.copyFile(r -> codes.add(r.code), "run_config.json", copy.getPath());
        assertArrayEquals(asset("run_config.json"), Files.readAllBytes(copy.toPath()));
        File again = new File(data, "saves/again.json");
        // The source is now a file on disk rather than an asset name, so copyFile must take either
        // kind.
        download.copyFile(r -> codes.add(r.code), copy.getPath(), again.getPath());
        assertArrayEquals(asset("run_config.json"), Files.readAllBytes(again.toPath()));
        assertEquals(List.of(0, 0, 0), codes);
    }

    @Test
    public void fileWritesReadsBackAndDeletes() throws Exception {
        int id = page.init("File");
        // A newline and non-ASCII characters make the round trip test escaping and UTF-8 encoding.
        String text = "score=42\n名字";
        String answer = page.call("File", id, "writeFile_string", "[\"save/slot1.txt\",\"score=42\\n名字\"]");
        assertEquals(answer, 0, code(answer));
        File written = new File(data, "save/slot1.txt");
        answer = page.call("File", id, "getBase64FromLocalFile", "[\"" + written + "\",1024]");
        assertEquals(text, new String(Base64.decode((String) value(answer), Base64.DEFAULT), StandardCharsets.UTF_8));

        assertEquals(2, code(page.call("File", id, "writeFile_string", "[\"../outside.txt\",\"x\"]")));
        // Traversal in the middle of a path must be refused too; save/../../ normalises to a point
        // outside data.
        assertEquals(2, code(page.call("File", id, "writeFile_string", "[\"save/../../outside.txt\",\"x\"]")));
        assertFalse(new File(data.getParentFile(), "outside.txt").exists());

        page.call("File", id, "writeFile_string", "[\"save/slot2.txt\",\"y\"]");
        File other = new File(data, "save/slot2.txt");
        // deleteMore takes one argument, an array of absolute paths; both files must go while
        // their parent folder stays.
        post("File", id, "deleteMore", 0, "[[\"" + written + "\",\"" + other + "\"]]");
        assertFalse(written.exists());
        assertFalse(other.exists());
        assertTrue(new File(data, "save").isDirectory());
    }
}
