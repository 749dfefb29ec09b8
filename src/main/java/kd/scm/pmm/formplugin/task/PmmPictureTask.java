/*
 * Background job that reads the uploaded zip from the temp file cache and files each entry under
 * its goods number and slot. Each accepted picture is saved back into the cache under a new URL
 * that lives 7200 seconds. The form gets back a nested map plus a result code. The outer map keeps
 * goods numbers in zip order, and each inner map keeps its slots in arrival order.
 */
package kd.scm.pmm.formplugin.task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Imports goods pictures from an uploaded zip. Each entry is named goodsNumber_slot.ext, where
 * slot 1 is the thumbnail and 2 to 5 are picture1 to picture4. Every picture is stored as a temp
 * file and handed back by goods number and slot; the form applies them to its rows.
 */
public class PmmPictureTask extends AbstractTask {

    /**
     * One thumbnail plus four pictures, matching slots 1 to 5.
     */
    private static final int MAX_PICTURES = 5;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        boolean coverFlag = Boolean.parseBoolean(String.valueOf(params.get("coverflag")));
        String zipFileUrl = (String) params.get("zipfileurl");
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Map<String, Map<String, Map<String, String>>> picListMap = new LinkedHashMap<>();
        // 0 = all imported, 1 = some names badly formed, 2 = some goods over the 5-picture limit.
        int result = 0;
        // Entry names are decoded as GBK. The try block closes the stream even when a read fails.
        try (ZipInputStream zip = new ZipInputStream(fileCache.getInputStream(zipFileUrl), Charset.forName("GBK"))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                int sep = name.lastIndexOf('_');
                int dot = name.lastIndexOf('.');
                // Worked example: "G02_3.png" gives sep 3 and dot 5, so the slot text is "3".
                // "bad.jpg" has no underscore and "x_.jpg" has nothing between underscore and dot,
                // so both get slot 0.
                int slot = sep > 0 && dot > sep + 1 ? parseSlot(name.substring(sep + 1, dot)) : 0;
                if (slot < 1) {
                    // Math.max keeps an earlier 2 from being lowered back to 1. The over-limit
                    // code therefore always wins over the bad-name code.
                    result = Math.max(result, 1);
                    continue;
                }
                if (slot > MAX_PICTURES) {
                    result = 2;
                    continue;
                }
                // readAllBytes on a ZipInputStream stops at the end of the current entry, so only
                // this picture's bytes are cached.
                String url = fileCache.saveAsUrl(name, new ByteArrayInputStream(zip.readAllBytes()), 7200);
                Map<String, String> picture = new HashMap<>(2);
                picture.put("name", name);
                picture.put("url", url);
                // The goods number is everything before the last underscore, so "sub/G02_1.jpg"
                // files under "sub/G02". A repeated slot for the same goods replaces the earlier
                // picture.
                picListMap.computeIfAbsent(name.substring(0, sep), k -> new LinkedHashMap<>()).put(String.valueOf(slot), picture);
            }
        } catch (IOException e) {
            // A read failure aborts the job with the IOException's message, and no feedback is
            // sent.
            throw new KDBizException(e.getMessage());
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("success", "true");
        data.put("coverflag", coverFlag);
        data.put("result", result);
        data.put("picListMap", picListMap);
        feedbackCustomdata(data);
    }

    /**
     * Non-numeric text counts as slot 0, which is a badly formed name. Negative numbers also fall
     * below 1 and count the same way.
     */
    private static int parseSlot(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
