package com.jaldenix.quickmemo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Compress {
    /**
     * This buffer is shared by every call and copies at most 4096 bytes per read.
     */
    static final byte[] buffer = new byte[4096];

    // 주어진 경로에 존재하는 모든 파일 압축
    // @param srcPath 압축할 대상. 디렉토리일 경우 해당 디렉토리에 있는 모든 파일 압축
    public static void createZipFile(String srcPath, String zipPath) throws Exception {
        createZipFile(srcPath, zipPath, false);
    }

    // 주어진 경로에 존재하는 모든 파일 압축
    // @param srcPath 압축할 대상. 디렉토리일 경우 해당 디렉토리에 있는 모든 파일 압축
    public static void createZipFile(String srcPath, String zipPath, boolean necessaryDir) throws Exception {
        File root = new File(srcPath);
        // A single file is wrapped into a one-element array so both cases use the same loop.
        File[] subFiles = root.isDirectory() ? root.listFiles() : new File[]{root};
        File zipFile = new File(zipPath);
        File dir = new File(zipFile.getParent());
        if (necessaryDir) {
            // Parent folders of the zip are created only on request; otherwise they must already
            // exist.
            dir.mkdirs();
        }
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // 해당 경로에 있는 모든 파일 추가
            makeZipFile(subFiles, zos, "");
        } finally {
            zos.close();
        }
    }

    // 주어진 디렉토리를 순회하면서 파일들 압축
    // @param files 압축할 디렉토리 혹은 파일. 디렉토리일 경우 하위 모든 파일 압축
    // @param path 엔트리 이름으로 사용될 상대 경로
    public static void makeZipFile(File[] files, ZipOutputStream zos, String path) throws Exception {
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i].getPath());
            if (!file.isDirectory()) {
                // 디렉토리가 아닐 경우 파일이므로 압축작업 진행
                FileInputStream fis = new FileInputStream(file);
                try {
                    // Entry names are path + "/" + name. At top level path is "", so a.png becomes
                    // "/a.png"; inside folder d it becomes "d//a.png".
                    zos.putNextEntry(new ZipEntry(path + "/" + files[i].getName()));
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                } finally {
                    fis.close();
                }
            } else {
                // 디렉토리일 경우 재귀적 호출
                makeZipFile(file.listFiles(), zos, path + file.getName() + "/");
            }
        }
    }

    // 주어진 압축파일을 대상 경로에 해제
    public static void unZipFile(String zipPath, String target) throws Exception {
        unZipFile(zipPath, target, false);
    }

    // 주어진 압축파일을 대상 경로에 해제
    public static void unZipFile(String zipPath, String target, boolean necessaryDir) throws Exception {
        ZipInputStream zin = null;
        try {
            // The target is joined to entry names by plain concatenation, so it must end with a
            // separator, e.g. "/x/out/" + "d/a.png".
            File targetDir = new File(target);

            if (necessaryDir) {
                targetDir.mkdirs();
            }

            zin = new ZipInputStream(new FileInputStream(zipPath));

            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {

                String zipName = entry.getName();
                // Each entry is checked before anything is created for it, so a name such as
                // "../a" fails before any file is written.
                checkInsideTarget(target, zipName);
                // Parent folders are made only for a slash after the first character; a leading
                // "/" alone creates nothing.
                if (entry.getName().lastIndexOf("/") > 0) {
                    String entry_path = zipName.substring(0, zipName.lastIndexOf("/"));
                    new File(target + entry_path).mkdirs();
                }
                // A directory entry ("d/") has nothing to write once its folder is made.
                if (entry.isDirectory()) continue;

                FileOutputStream fos = new FileOutputStream(target + entry.getName());
                try {
                    int length = 0;
                    while ((length = zin.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            // Every failure, including a rejected entry, reaches the caller wrapped in a plain
            // Exception.
            throw new Exception(e);
        } finally {
            if (zin != null) {
                zin.close();
            }
        }
    }

    // 엔트리 경로가 대상 경로 밖을 가리키지 않는지 확인
    private static void checkInsideTarget(String target, String entryName) throws IOException {
        // Canonical paths resolve ".." and links. The separator suffix keeps "/x/out2" from
        // passing as inside "/x/out".
        String basePath = new File(target).getCanonicalPath();
        String entryPath = new File(target + entryName).getCanonicalPath();
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
    }
}
