/*
 * Starts a server beside a second plug-in packed on the fly from ApiProbe, and checks what
 * vBestiary's API answers to it. The jar is written into the plugins folder before ServerConsole
 * starts the server. Scripted kills and a progress grant then change Steve's discoveries between
 * the probe's queries, and the replies are matched in order.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiIT {

    @Test
    void anotherPlugInReadsDiscoveriesThroughTheApi(@TempDir Path server) throws Exception {
        Files.createDirectories(server.resolve("plugins"));
        // The class file's resource path, such as com/velleFen/vbestiary/ApiProbe.class. It is
        // used both to read the class and as the jar entry name, so the server's loader finds the
        // class under its package.
        String probeClass = ApiProbe.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(server.resolve("plugins/ApiProbe.jar")));
             InputStream bytes = ApiProbe.class.getClassLoader().getResourceAsStream(probeClass)) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(ApiProbe.PLUGIN_YML.getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(probeClass));
            bytes.transferTo(jar);
        }

        // The first query uses an upper-case category and vanilla:Ghast and expects has=true. The
        // later queries come after the kills, the any category, the grant of the whole category
        // and an unknown category.
        String out = ServerConsole.run(server, "join Steve op", "kill Steve blaze", "kill Steve ghast",
                "apiprobe Steve EXEMPLE_NO_IMAGE vanilla:Ghast", "apiprobe Steve any wither_skeleton",
                "vbestiary progress exemple_no_image all Steve", "apiprobe Steve exemple_no_image blaze", "apiprobe Steve nope blaze");

        // Before the grant: two of the category's three mobs, and two of seven across all
        // categories. After the grant, the category reads 3/3 and completed. A category that does
        // not exist answers 0/0, an empty list and exists=false.
        assertInOrder(out, "api: 2/3 has=true completed=false mobs=[blaze, minecraft:ghast] exists=true",
                "api: 2/7 has=false completed=false mobs=[blaze, minecraft:ghast] exists=true",
                "api: 3/3 has=true completed=true mobs=[blaze, minecraft:ghast, vanilla:wither_skeleton] exists=true",
                "api: 0/0 has=false completed=false mobs=[] exists=false");
    }
}
