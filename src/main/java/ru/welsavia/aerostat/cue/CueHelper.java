/*
 * Downloads a release's cue sheet to a local file named after its number and parses it into tracks
 * with start and stop times. getCueData and downloadCueDataIfNeeded fetch the file only when it is
 * absent, so a cached copy is reused until deleteCueFile removes it. Parsing reads the file as
 * Windows-1251 text and splits it at track headers. Each chunk that holds a title, a performer and
 * an index becomes a track whose stop time is the next such track's start.
 */
package ru.welsavia.aerostat.cue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.welsavia.aerostat.AerostatApplication;
import ru.welsavia.aerostat.api.model.CueTrackData;
import ru.welsavia.aerostat.api.model.ShowRelease;

public class CueHelper {

    /**
     * Parses an index time prefixed with DEFAULT_YEAR, so the three fields become minutes, seconds
     * and milliseconds after the epoch in UTC. For example, "03:25:10" gives 3*60000 + 25*1000 +
     * 10 = 205010 ms. Parsing is lenient by default, so minutes above 59 roll over into hours.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd Z mm:ss:S");
    private static final String DEFAULT_CUE_FILE_CHARSET = "Windows-1251";
    private static final String DEFAULT_YEAR = "1970-01-01 -0000 ";

    /**
     * Requires two whitespace characters before TRACK; a header without that indent does not split
     * the text.
     */
    private static final Pattern TRACK_PATTERN = Pattern.compile("\\s{2}TRACK\\s\\d+\\sAUDIO");
    /**
     * Group 1 captures the quoted text. Because '.' does not cross a line break, each find reads
     * within one line.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("TITLE\\s\"(.*)\"");
    private static final Pattern PERFORMER_PATTERN = Pattern.compile("PERFORMER\\s\"(.*)\"");
    private static final Pattern INDEX_PATTERN = Pattern.compile("INDEX\\s\\d+\\s(.*)");

    /**
     * Only makes sure the file exists locally; it does not parse it.
     */
    public static void downloadCueDataIfNeeded(ShowRelease release) throws Exception {
        File cueFile = getCueFileForShowRelease(release);
        if (!cueFile.exists()) {
            downloadCueFile(release);
        }
    }

    public static List<CueTrackData> getCueData(ShowRelease release) throws Exception {
        File cueFile = getCueFileForShowRelease(release);
        if (!cueFile.exists()) {
            cueFile = downloadCueFile(release);
        }

        return convertCueFile(cueFile);
    }

    /**
     * Any old copy is removed first, so the stream always writes a fresh file.
     */
    private static File downloadCueFile(ShowRelease release) throws Exception {
        File cueFile = getCueFileForShowRelease(release);
        if (cueFile.exists()) {
            cueFile.delete();
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(release.getCueUrl());
            URLConnection connection = url.openConnection();
            connection.connect();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(cueFile);

            // Copies the response in 1 KB chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // no partial file: the next call downloads it again
            cueFile.delete();
            throw e;
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }

        return cueFile;
    }

    public static void deleteCueFile(ShowRelease release) {
        File cueFile = getCueFileForShowRelease(release);
        if (cueFile.exists()) {
            cueFile.delete();
        }
    }

    private static File getCueFileForShowRelease(ShowRelease release) {
        // Uses one file per release number; for example, release 42 maps to 42.cue in the cue
        // directory.
        return new File(AerostatApplication.getInstance().getCueFilesDirPath(), release.getNumber() + ".cue");
    }

    private static List<CueTrackData> convertCueFile(File cueFile) throws Exception {
        List<CueTrackData> cueList = new ArrayList<>();

        // A missing or null file yields an empty list rather than an error.
        if (cueFile != null && cueFile.exists()) {
            String fileContent = getStringFromFile(cueFile);
            // The text before the first track header is also a chunk. Like any track chunk, it is
            // kept only if it holds all three fields.
            String[] tracksStrings = TRACK_PATTERN.split(fileContent);
            CueTrackData prevCueTrackData = null;
            for (String trackString : tracksStrings) {
                CueTrackData trackData;

                Matcher titleMatcher = TITLE_PATTERN.matcher(trackString);
                Matcher performerMatcher = PERFORMER_PATTERN.matcher(trackString);
                Matcher indexMatcher = INDEX_PATTERN.matcher(trackString);

                // A chunk missing any of the three fields is skipped and does not close the
                // previous track.
                if (titleMatcher.find() && performerMatcher.find() && indexMatcher.find()) {
                    long startTime = DATE_FORMAT.parse(DEFAULT_YEAR + indexMatcher.group(1)).getTime();

                    if(prevCueTrackData != null) {
                        // Closes the previous track at this one's start. The last track keeps
                        // Long.MAX_VALUE as its open end.
                        prevCueTrackData.setStopTime(startTime);
                    }

                    trackData = new CueTrackData(titleMatcher.group(1), performerMatcher.group(1), startTime, Long.MAX_VALUE);
                    prevCueTrackData = trackData;
                    cueList.add(trackData);
                }
            }
        }

        Collections.sort(cueList, new Comparator<CueTrackData>() {
            @Override
            public int compare(CueTrackData cueTrackData, CueTrackData t1) {
                // The arguments are swapped, so the list is sorted by start time in descending
                // order: starts 0 and 205010 come out as 205010, 0.
                return Long.compare(t1.getStartTime(), cueTrackData.getStartTime());
            }
        });

        return cueList;
    }

    private static String getStringFromFile(File cueFile) throws Exception {
        FileInputStream fin = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            //convert to string using formatted charset to provide international chars
            fin = new FileInputStream(cueFile);
            // Lines are rejoined with a newline, so the regexes see the same line breaks whatever
            // the file used.
            reader = new BufferedReader(new InputStreamReader(fin, DEFAULT_CUE_FILE_CHARSET));

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }

            if (fin != null) {
                fin.close();
            }
        }

        return sb.toString();
    }

}
