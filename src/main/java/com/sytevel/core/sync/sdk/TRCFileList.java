/*
 * Keeps files sorted by name in descending order, plus a cursor to the file being worked on. The
 * cursor starts at the first file and advances only through markCurrentFileComplete. Files whose
 * names share a prefix form one session. Both the session count and the current file's session
 * position come from walking the sorted list and counting prefix changes. Size and
 * transferred-byte totals sum over every file, regardless of the cursor.
 */
package com.sytevel.core.sync.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TRCFileList {

    public void addFiles(List<TRCFile> fileList) {
        // The cursor is set to 0 only on the first non-empty add, and later adds keep its numeric
        // value. Because the list is re-sorted, it may then point at a different file.
        if (fileList.size()>0 && currentFileIndex==-1) currentFileIndex = 0;
        files.addAll(fileList);
        Collections.sort(files, trcFileComparator);
    }

    public int getSessionCount() {
        int sessionCount = 0;
        String lastSessionName = "";
        for (TRCFile file : files) {
            String fileName = file.getName();
            // The session name is the file name up to its last '-' when the name holds exactly
            // five dashes, otherwise up to its last '.'. For example, "a-b-c-d-e-f.x" gives
            // "a-b-c-d-e" and "run.x" gives "run". The chosen separator must be present, or
            // lastIndexOf returns -1 and substring throws.
            String sessionName = fileName.substring(0, fileName.lastIndexOf(countOccurrence('-', fileName)==5?'-':'.'));
            if (!lastSessionName.equalsIgnoreCase(sessionName)) {
                sessionCount++;
                lastSessionName = sessionName;
            }
        }
        return sessionCount;
    }

    /**
     * Example: sorted names "b.2", "b.1", "a.1" give sessions b, b, a. With "a.1" current, the
     * count reaches 2 and is decremented to the zero-based index 1. With no current file it
     * returns the session count, one past the last index.
     */
    public int getCurrentSessionIndex() {
        int currentSessionIndex = 0;
        String lastSessionName = "";
        TRCFile cfile = getCurrentFile();
        if (cfile!=null) {
            for (TRCFile file : files) {
                String fileName = file.getName();
                String sessionName = fileName.substring(0, fileName.lastIndexOf(countOccurrence('-', fileName)==5?'-':'.'));
                if (!lastSessionName.equalsIgnoreCase(sessionName)) {
                    currentSessionIndex++;
                    lastSessionName = sessionName;
                }
                // Names are compared ignoring case, so the first matching name in sorted order
                // ends the walk.
                if (file.getName().equalsIgnoreCase(cfile.getName())) {
                    currentSessionIndex--;
                    break;
                }
            }
        } else
            currentSessionIndex = getSessionCount();
        return currentSessionIndex;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }
    public TRCFile getFile(int i)
    {
        TRCFile file = null;
        if (i>=0 && i<files.size()) {
            file = files.get(i);
        }

        return file;
    }
    public TRCFile getCurrentFile()
    {
        TRCFile file = null;
        if (currentFileIndex >=0 && currentFileIndex<files.size()) {
            file = files.get(currentFileIndex);
        }

        return file;
    }

    public int getFileCount()
    {
        return  files.size();
    }

    public Long getTotalFileSize() {
        Long size = 0L;
        for( TRCFile f:files){
            size=size+f.getSize();
        }
        return size;
    }

    public Long getTotalTransferredBytes(){
        Long size = 0L;
        for( TRCFile f:files){
            size=size+f.getTransferredBytes();
        }
        return size;
    }

    public void markCurrentFileComplete()
    {
        // There is no upper bound here, so once past the last file, getCurrentFile returns null
        // and getCurrentSessionIndex returns the session count.
        currentFileIndex++;
    }

    private int countOccurrence(char c, String s) {
        int counter = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                counter++;
            }
        }
        return counter;
    }

    private int currentFileIndex = -1;
    private List<TRCFile> files = new ArrayList<TRCFile>();
    Comparator<TRCFile> trcFileComparator = new Comparator<TRCFile>() {
        @Override
        public int compare(TRCFile trcFile, TRCFile trcFile2) {
            // Negating compareTo reverses natural string order, so "b.1" sorts before "a.1".
            return trcFile.getName().compareTo(trcFile2.getName())*-1;
        }
    };
}
