/*
 * Stand-in for the AIML library's file searcher: the files of one folder whose names match a
 * pattern, sorted by name and opened.
 */
package syvarel.chatterbean.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Searcher {

    public InputStream[] search(String dir, String fileNameRegex) throws FileNotFoundException {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            throw new FileNotFoundException(dir);
        }
        Arrays.sort(files);
        List<InputStream> streams = new ArrayList<InputStream>();
        for (File file : files) {
            if (file.isFile() && file.getName().matches(fileNameRegex)) {
                streams.add(new FileInputStream(file));
            }
        }
        return streams.toArray(new InputStream[0]);
    }
}
