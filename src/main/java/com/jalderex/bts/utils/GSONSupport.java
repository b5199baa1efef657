/*
 * Reads and writes single objects as JSON in the app's private file storage with Gson, logging
 * instead of throwing on IO errors. fromFile returns null when the file is absent or cannot be
 * opened, while a JsonSyntaxException from malformed content is not caught here and reaches the
 * caller. toFile replaces the file's contents, and both methods close their stream in a finally
 * block.
 */
package com.jalderex.bts.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSONSupport {
    private static final Logger sLogger = LoggerFactory.getLogger(GSONSupport.class);

    public static <T> T fromFile(Context context, String filename, Type type) {
        BufferedReader reader = null;
        T result = null;

        try {
            // Checking existence first turns a missing cache file into a plain null result rather
            // than a logged exception.
            if (context.getFileStreamPath(filename).exists()) {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));

                Gson gson = new Gson();
                result = gson.fromJson(reader, type);
            }
        }
        catch (FileNotFoundException ex) {
            sLogger.error("file not found loading GSON", ex);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    sLogger.error("io exception closing reader", ex);
                }
            }
        }

        return result;
    }

    public static void toFile(Context context, String filename, Object object) {
        BufferedWriter writer = null;

        try {
            // MODE_PRIVATE overwrites instead of appending and keeps the file readable only by
            // this app.
            writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE)));

            Gson gson = new Gson();
            writer.write(gson.toJson(object));
        }
        catch (IOException ex) {
            sLogger.error("exception saving GSON", ex);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException ex) {
                    sLogger.error("io exception closing writer", ex);
                }
            }
        }
    }
}
