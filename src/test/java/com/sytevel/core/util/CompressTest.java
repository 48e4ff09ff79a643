package com.sytevel.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @Test
    public void recordedSessionIsZippedToTheOutboxAndUnzipsUnchanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String processDir = SDCardController.getProcessDirectoryPath(context);
        String base = DateTimeManager.getDateTimeFileNamePart();

        // The gps file must pass the 1 KiB minimum to be archived.
        StringBuilder gpsText = new StringBuilder("U,unknown\nV,1.1\nH,1700000000000,46.1,7.2,2500,1700003600000,a,b\n");
        for (int i = 0; i < 100; i++) {
            gpsText.append("D,").append(i * 1000).append(",-").append(i * 90).append(",0,-").append(i * 10).append(",10,180\n");
        }
        byte[] gps = gpsText.toString().getBytes("UTF-8");
        byte[] acc = "U,unknown\nV,1.1\nH,5000,1700003600000,a\nD,0,0.1,0.2,9.8\n".getBytes("UTF-8");
        write(new File(processDir, base + ".gps"), gps);
        write(new File(processDir, base + ".acc"), acc);

        String archive = SDCardController.compressProcessedFiles(context, SDCardController.getProcessedFilePath(context));

        assertEquals(SDCardController.getOutboxDirectoryPath(context) + "/" + base + ".arz", archive);
        assertFalse(new File(processDir, base + ".gps").exists());
        assertFalse(new File(archive + ".tmp").exists());

        File unzipped = new File(context.getCacheDir(), "unzipped");
        Compress.unzip(new File(archive), unzipped);
        assertArrayEquals(gps, Files.readAllBytes(new File(unzipped, base + ".gps").toPath()));
        assertArrayEquals(acc, Files.readAllBytes(new File(unzipped, base + ".acc").toPath()));
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
