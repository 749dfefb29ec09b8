/*
 * Lets a user attach pictures to a list of products shown in an entry grid with a thumbnail column
 * and four picture columns, filled at creation from product records whose ids arrive as the custom
 * parameter goodsIds. A zip upload is validated, handed to a background job, and the job's
 * per-product picture map is written into the rows when its progress form closes. A multi-file
 * upload instead writes the file URLs straight into the selected rows, either filling blank slots
 * or overwriting them. When rows already hold pictures, a modal confirm form asks first, and its
 * answer comes back through closedCallBack keyed by the action id. Saving is refused while any row
 * lacks a thumbnail; otherwise a second background job receives every row's pictures. State
 * between these events, such as per-product picture flags, pending URLs, hiddenLabel and
 * coverFlag, lives in the page cache, not in fields.
 */
package kd.scm.pmm.formplugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.malcore.constant.MalConstant;

/**
 * Form plugin that also receives upload events from the toolbar; it keeps no instance state
 * besides the logger and key constant, so values needed across events go through the page cache.
 */
public class PmmImportPicturePlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(PmmImportPicturePlugin.class);

    /**
     * Page cache key set to "true" once a zip import has been written into the grid, and removed
     * again when the save job reports success.
     */
    private static final String UPLOAD_FLAG ="uploadFlag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both item clicks and uploads are registered on this toolbar; a form without it gets no
        // upload handling at all.
        Toolbar advToolBar = this.getControl("advcontoolbarap");
        if (null != advToolBar) {
            advToolBar.addItemClickListener(this);
            advToolBar.addUploadListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Product ids supplied by whoever opened the form; when absent the grid starts empty. The
        // cast to List<Long> is unchecked.
        Object goodsIds = customParams.get("goodsIds");
        if (Objects.nonNull(goodsIds)) {
            allotEntity((List<Long>) goodsIds);
        }
    }

    @Override
    public void upload(UploadEvent evt) {

        // The callback key tells the two upload buttons apart: "batchupload" carries a zip
        // archive, "batchimportpics" carries image files.
        if (evt.getCallbackKey().equals("batchupload")) {
            Object[] urls = evt.getUrls();
            if (urls.length > 0) {
                // Only the first uploaded URL is used as the archive; any further files in the
                // same upload are not read.
                String zipUrl = (String) urls[0];

                DynamicObjectCollection dynList = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                boolean thumbnailFlag = false;
                boolean pictureFlag = false;
                // The flags come from allotEntity, which caches "<number>_thumbnail" and
                // "<number>_picture" as "true" for products that already had pictures; one such
                // product is enough to need confirmation, hence the early break.
                for (DynamicObject dyn : dynList) {
                    DynamicObject goods = (DynamicObject) dyn.get("goods");
                    if (goods == null) {
                        continue;
                    }
                    thumbnailFlag = thumbnailFlag || "true".equals(this.getPageCache().get(goods.getString("number") + "_thumbnail"));
                    pictureFlag = pictureFlag || "true".equals(this.getPageCache().get(goods.getString("number") + "_picture"));
                    if (thumbnailFlag || pictureFlag) {
                        break;
                    }
                }
                if (thumbnailFlag || pictureFlag) {
                    // The confirm form closes asynchronously, so the archive URL is parked in the
                    // cache and read back under the coverageConfirm action id.
                    this.getPageCache().put("uploadZipUrl", zipUrl);
                    showConfirmPage("coverageConfirm");
                    return;
                }

                // No product had existing pictures, so the archive is imported in overwrite mode
                // without asking.
                uploadZipFile(zipUrl, true);
                return;
            }

        } else if (evt.getCallbackKey().equals("batchimportpics")) {
            EntryGrid entry = this.getControl("entryentity");
            DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
            int firstIndex;
            // With no selection the first row stands in for the decision; otherwise the first
            // selected row does.
            if (entry.getSelectRows().length == 0) {
                firstIndex = 0;
            } else {
                firstIndex = entry.getSelectRows()[0];
            }
            DynamicObject dynamicObject = dataEntitys[firstIndex];
            Object[] urls = evt.getUrls();
            String JsonUrls = JacksonJsonUtil.toJSON(urls);
            // Stored as JSON because the increase or cover step may only run after the confirm
            // form closes, in a later event.
            this.getPageCache().put("ImportPicsUrls", JsonUrls);
            // Reset so that a value left by allotEntity does not leak into this decision.
            this.getPageCache().put("hiddenLabel", "");
            boolean isShowForm = false;
            boolean isShowIncreaseBtn = false;
            // isShowForm becomes true if any of the five slots is filled, isShowIncreaseBtn if any
            // is blank. Example: thumbnail and picture1 filled, the rest blank gives both true, so
            // the form opens with the increase option; all five filled gives only isShowForm, and
            // hiddenLabel stays empty.
            if (StringUtils.isNotBlank(dynamicObject.getString("thumbnail"))) {
                isShowForm = true;
            } else {
                isShowIncreaseBtn = true;
            }
            if (StringUtils.isNotBlank(dynamicObject.getString("picture1"))) {
                isShowForm = true;
            } else {
                isShowIncreaseBtn = true;
            }
            if (StringUtils.isNotBlank(dynamicObject.getString("picture2"))) {
                isShowForm = true;
            } else {
                isShowIncreaseBtn = true;
            }
            if (StringUtils.isNotBlank(dynamicObject.getString("picture3"))) {
                isShowForm = true;
            } else {
                isShowIncreaseBtn = true;
            }
            if (StringUtils.isNotBlank(dynamicObject.getString("picture4"))) {
                isShowForm = true;
            } else {
                isShowIncreaseBtn = true;
            }
            if (isShowIncreaseBtn) {
                this.getPageCache().put("hiddenLabel", "increase");
            }
            if (isShowForm) {
                showConfirmPage("batchimportpics");
            } else {
                // Every slot is blank, so filling blanks and overwriting give the same result and
                // no question is asked.
                batchImportPicsByIncrease();
            }
        }

    }

    /**
     * 批量导入图片-增补
     */
    private void batchImportPicsByIncrease() {
        EntryGrid entry = this.getControl("entryentity");
        // No selection means every row of the grid is treated as selected, in grid order.
        int[] selectRows = entry.getSelectRows();
        DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
        if (selectRows.length == 0) {
            int entrySize = dataEntitys.length;
            int[] tempArray = new int[entrySize];
            for (int i = 0; i < entrySize; i++) {
                tempArray[i] = i;
            }
            selectRows = tempArray;
        }
        // Holds the final five pictures of the first selected row, keyed "1" to "5" in column
        // order thumbnail, picture1 to picture4; these become the template for the other rows.
        Map<String, Object> picMap = new HashMap<>(5);
        picMap.put("1", dataEntitys[selectRows[0]].getString("thumbnail"));
        picMap.put("2", dataEntitys[selectRows[0]].getString("picture1"));
        picMap.put("3", dataEntitys[selectRows[0]].getString("picture2"));
        picMap.put("4", dataEntitys[selectRows[0]].getString("picture3"));
        picMap.put("5", dataEntitys[selectRows[0]].getString("picture4"));
        String ImportPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
        } catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        int urlIndex = 0;
        //当前字段为空才填充值，否则跳过
        if (StringUtils.isBlank(dataEntitys[selectRows[0]].getString("thumbnail"))) {
            getModel().setValue("thumbnail", urls[urlIndex], selectRows[0]);
            picMap.put("1", urls[urlIndex]);
            urlIndex++;
        }
        if (StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture1")) && urlIndex < urls.length) {
            getModel().setValue("picture1", urls[urlIndex], selectRows[0]);
            picMap.put("2", urls[urlIndex]);
            urlIndex++;
        }
        if (StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture2")) && urlIndex < urls.length) {
            getModel().setValue("picture2", urls[urlIndex], selectRows[0]);
            picMap.put("3", urls[urlIndex]);
            urlIndex++;

        }
        if (StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture3")) && urlIndex < urls.length) {
            getModel().setValue("picture3", urls[urlIndex], selectRows[0]);
            picMap.put("4", urls[urlIndex]);
            urlIndex++;
        }
        if (StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture4")) && urlIndex < urls.length) {
            getModel().setValue("picture4", urls[urlIndex], selectRows[0]);
            picMap.put("5", urls[urlIndex]);
        }

        // Every other selected row copies the first row's non-blank pictures slot by slot,
        // overwriting its own values, so the selected rows end up with the same picture set.
        for (int i = 1; i < selectRows.length; i++) {
            if (StringUtils.isNotBlank(picMap.get("1"))) {
                getModel().setValue("thumbnail", picMap.get("1"),selectRows[i]);
            }
            if (StringUtils.isNotBlank(picMap.get("2"))) {
                getModel().setValue("picture1", picMap.get("2"),selectRows[i]);
            }
            if (StringUtils.isNotBlank(picMap.get("3"))) {
                getModel().setValue("picture2", picMap.get("3"),selectRows[i]);
            }
            if (StringUtils.isNotBlank(picMap.get("4"))) {
                getModel().setValue("picture3", picMap.get("4"),selectRows[i]);
            }
            if (StringUtils.isNotBlank(picMap.get("5"))) {
                getModel().setValue("picture4", picMap.get("5"),selectRows[i]);
            }
        }

    }

    /**
     * 批量导入图片-覆盖
     */
    private void batchImportPicsByCover() {
        EntryGrid entry = this.getControl("entryentity");
        // As in the increase step, an empty selection means all rows.
        int[] selectRows = entry.getSelectRows();
        DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
        if (selectRows.length == 0) {
            int entrySize = dataEntitys.length;
            int[] tempArray = new int[entrySize];
            for (int i = 0; i < entrySize; i++) {
                tempArray[i] = i;
            }
            selectRows = tempArray;
        }

        String ImportPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
        } catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }

        for (int selectRow : selectRows) {
            // The index restarts per row, so every selected row receives the same URLs. Example:
            // two URLs replace thumbnail and picture1 on each row, while picture2 to picture4 keep
            // their values; URLs past the fifth are not used.
            int urlIndex = 0;
            if (urlIndex < urls.length) {
                getModel().setValue("thumbnail", urls[urlIndex], selectRow);
                urlIndex++;
            }
            if (urlIndex < urls.length) {
                getModel().setValue("picture1", urls[urlIndex], selectRow);
                urlIndex++;
            }
            if (urlIndex < urls.length) {
                getModel().setValue("picture2", urls[urlIndex], selectRow);
                urlIndex++;

            }
            if (urlIndex < urls.length) {
                getModel().setValue("picture3", urls[urlIndex], selectRow);
                urlIndex++;
            }
            if (urlIndex < urls.length) {
                getModel().setValue("picture4", urls[urlIndex], selectRow);
            }
        }

    }

    private void showConfirmPage(String closeCallBackId) {
        FormShowParameter param = new FormShowParameter();
        // The confirm form receives the flow name and hiddenLabel; the same flow name is the close
        // callback id, which is how closedCallBack tells the zip and multi-file flows apart.
        param.setFormId("pbd_picuploadcmf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCustomParam("hiddenLabel", this.getPageCache().get("hiddenLabel"));
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        Object returnData = callBackEvent.getReturnData();
        // For the multi-file flow the confirm form's return value "increase" or "cover" selects
        // the fill-blanks or overwrite step; any other value, or null, does nothing.
        if (returnData != null && "increase".equals(returnData.toString()) && "batchimportpics".equals(actionId)) {
            batchImportPicsByIncrease();
        }
        if (returnData != null && "cover".equals(returnData.toString()) && "batchimportpics".equals(actionId)) {
            batchImportPicsByCover();
        }

        // For the zip flow any non-null answer imports the archive: "cover" overwrites existing
        // pictures, every other answer only fills blank slots.
        if (returnData != null && "coverageConfirm".equals(actionId)) {
            String zipUrl = this.getPageCache().get("uploadZipUrl");
            uploadZipFile(zipUrl, "cover".equals(returnData.toString()));
        }
        if ("taskcloseback".equals(actionId) && returnData != null) {
            // The return map holds taskinfo as a JSON string whose "data" is itself a JSON string;
            // success is compared against the string "true", not a Boolean.
            Map taskinfo = SerializationUtils.fromJsonString((String) ((Map) returnData).get("taskinfo"), Map.class);
            if (taskinfo != null) {
                if (taskinfo.get("data") != null) {
                    Map data = SerializationUtils.fromJsonString(taskinfo.get("data").toString(), Map.class);
                    Object typeResult = data.get("success");
                    if ("true".equals(typeResult)) {
                        // A successful save clears the import markers so a later save does not
                        // reuse the last import's overwrite setting.
                        this.getPageCache().remove(UPLOAD_FLAG);
                        this.getPageCache().remove("coverFlag");
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存图片成功。","PmmImportPicturePlugin_9", "scm-pmm-formplugin", new Object[0]));
                    }
                }
            }
        }
        if ("importtaskcloseback".equals(actionId) && returnData != null) {
            try {
                // Save stays disabled while the job result is written into the grid; the finally
                // block re-enables it even when writing fails, and any exception surfaces only as
                // an error notification.
                this.getView().setEnable(false, "bar_save");
                importtaskcloseback(returnData);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
            } finally {
                this.getView().setEnable(true, "bar_save");
            }
        }

    }

    private void importtaskcloseback(Object returnData) {
        Map taskinfo = SerializationUtils.fromJsonString((String) ((Map) returnData).get("taskinfo"), Map.class);
        if (taskinfo != null) {
            if (taskinfo.get("data") != null) {
                Map data = SerializationUtils.fromJsonString(taskinfo.get("data").toString(), Map.class);
                Object typeResult = data.get("success");
                if ("true".equals(typeResult)) {
                    // coverflag echoes the mode sent in doImportTask; picListMap maps product
                    // number to slot key ("1" to "5") to a map with "url" and "name"; result
                    // selects the message below.
                    boolean coverFlag = Boolean.parseBoolean(data.get("coverflag").toString());
                    Map<String, Map<Object, Map<String, String>>> picListMap = (Map<String, Map<Object, Map<String, String>>>) data.get("picListMap");
                    int result = Integer.parseInt(data.get("result").toString());
                    // successNum counts only slots actually written, so in fill-blank mode
                    // pictures aimed at filled slots are not counted.
                    int successNum = setImageInfo(picListMap, coverFlag);
                    // Kept for dotask, which forwards it to the save job.
                    this.getPageCache().put("coverFlag", coverFlag ? "true" : "false");
                    this.getPageCache().put(UPLOAD_FLAG, "true");
                    // result 1 reports badly named images, 2 reports products with more than five
                    // images, any other value a clean import.
                    if(result == 1) {
                        this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片，部分商品图片命名格式错误，导入失败。", "PmmImportPicturePlugin_8", "scm-pmm-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
                    } else if(result == 2) {
                        this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片，部分商品的图片超出系统限制，仅支持上传5张图片。", "PmmImportPicturePlugin_0", "scm-pmm-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
                    } else {
                        this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片。", "PmmImportPicturePlugin_1", "scm-pmm-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
                    }
                }
            }
        }
    }

    private void uploadZipFile(String zipFileUrl, boolean coverFlag) {

        log.info("zipFileUrl=" + zipFileUrl + ";coverFlag=" + coverFlag);
        // A non-empty message means the archive failed validation, and no job is started.
        String message = checkValidImgZip(zipFileUrl);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showErrorNotification(message);
        } else {
            try {
                doImportTask(zipFileUrl, coverFlag);
            } catch (KDBizException e) {
                // Errors raised while building or dispatching the job are shown instead of
                // propagating out of the upload event.
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private int setImageInfo(Map<String, Map<Object, Map<String, String>>> picListMap, boolean coverFlag) {
        DynamicObjectCollection dynList = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Stored picture values are the domain context URL plus the relative URL returned by the
        // job.
        String domianUrl = UrlService.getDomainContextUrl() + "/";
        // Sized for the worst case of five pictures per row.
        List<Map<String, String>> pictureUrlList = new ArrayList<>(dynList.size() * 5);
        int successNum = 0;
        for (int i = 0; i < dynList.size(); i++) {
            DynamicObject entry = dynList.get(i);
            DynamicObject goods = (DynamicObject) entry.get("goods");
            String number = goods.getString("number");
            Map<Object, Map<String, String>> picMap = picListMap.get(number);
            if (picMap != null) {
                for (Map.Entry<Object, Map<String, String>> entry1 : picMap.entrySet()) {
                    // Slot key "1" goes to thumbnail, key n to picture(n-1); for example "3"
                    // writes picture2.
                    if ("1".equals(entry1.getKey())) {
                        successNum += setImageUrl(entry, "thumbnail", domianUrl, entry1.getValue(), coverFlag, pictureUrlList);
                    } else {
                        successNum += setImageUrl(entry, "picture" + (Integer.parseInt(entry1.getKey().toString()) - 1), domianUrl, entry1.getValue(), coverFlag, pictureUrlList);
                    }
                }
            }
        }
        // Every written picture is also registered as a temporary attachment of this page.
        saveTempAttachments(pictureUrlList);
        // The values were set on the data entities directly rather than through setValue, so the
        // view is refreshed to show them.
        this.getView().updateView();
        return successNum;
    }

    private int setImageUrl(DynamicObject uploadEntry, String imageKey, String domianUrl, Map<String, String> urlMap,
            boolean coverFlag, List<Map<String, String>> pictureUrlList) {
        int success = 0;
        // A null or empty map contributes 0; otherwise the slot is written when overwriting, or
        // when it is empty in fill-blank mode, and only written maps are collected for attachment
        // saving.
        if (urlMap != null && !urlMap.isEmpty()) {
            String picture = uploadEntry.getString(imageKey);
            if (coverFlag) {
                uploadEntry.set(imageKey, domianUrl + urlMap.get("url"));
                pictureUrlList.add(urlMap);
                success = 1;
            } else if (StringUtils.isEmpty(picture)) {
                uploadEntry.set(imageKey, domianUrl + urlMap.get("url"));
                pictureUrlList.add(urlMap);
                success = 1;
            }

        }
        return success;
    }

    private List<DynamicObject> saveTempAttachments(List<Map<String, String>> pictureUrlList) {
        // One attachment descriptor per written picture, built from its name and relative URL,
        // saved under entity pmm_importpicture and this page's id.
        List<Map<String, Object>> attachmentList = new ArrayList<Map<String, Object>>(pictureUrlList.size());
        for (Map<String, String> pictureUrl : pictureUrlList) {
            Map<String, Object> attachment = saveUrlFile2TempAttachment(pictureUrl.get("name"), pictureUrl.get("url"));
            attachmentList.add(attachment);
        }

        return AttachmentFieldServiceHelper.saveAttachments("pmm_importpicture", this.getView().getPageId(),
                attachmentList);
    }

    private String checkValidImgZip(String url) {

        // Returns null when the archive passes, otherwise a localized message for the first
        // problem found; any exception during reading becomes a generic parse-failure message and
        // is logged.
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        ZipInputStream zipInputStream = null;
        InputStream inputStream = null;
        BufferedInputStream buffInputStream = null;
        try {
            inputStream = fileCache.getInputStream(url);
            // The buffer is sized from available() plus one; entry names are decoded as GBK.
            buffInputStream = new BufferedInputStream(inputStream, inputStream.available() + 1);
            zipInputStream = new ZipInputStream(buffInputStream, Charset.forName("GBK"));
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            // An archive without entries is rejected before the loop, so an empty zip never counts
            // as valid.
            if (zipEntry == null) {
                return ResManager.loadKDString("图片压缩包内没有图片文件，请重新上传图片资源包。", "PmmImportPicturePlugin_5", "scm-pmm-formplugin",
                        new Object[] {});
            }

            while (null != zipEntry) {
                // Checks per entry run in order: directory, then image extension, then size; the
                // first failing entry ends validation.
                if (zipEntry.isDirectory()) {
                    return ResManager.loadKDString("图片压缩包内含有文件夹，请重新上传图片资源包。", "PmmImportPicturePlugin_7", "scm-pmm-formplugin",
                            new Object[] {});
                }

                if (!isImgName(zipEntry.getName())) {
                    return ResManager.loadKDString("检测到{0}文件不属于图片文件，请重新上传图片资源包。", "PmmImportPicturePlugin_3",
                            "scm-pmm-formplugin", new Object[] {zipEntry.getName()});
                }
                // getSize() is -1 when the entry header records no size; such an entry is read
                // through, and the bytes skipped are its size.
                long size = zipEntry.getSize() != -1 ? zipEntry.getSize() : zipInputStream.skip(Long.MAX_VALUE);
                // The limit is 1024 * 1024 = 1048576 bytes; an entry of exactly that size passes.
                if (size > 1024 * 1024) { // 单个文件不能超过1M
                    return ResManager.loadKDString("图片({0})大小不能超过1M。", "PmmImportPicturePlugin_6", "scm-pmm-formplugin",
                            new Object[] {zipEntry.getName()});
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            return null;
        } catch (Exception e) {
            log.error("checkValidImgZip create InputStream error is ", e);
            return ResManager.loadKDString("压缩包解析异常，请查看日志分析。", "PmmImportPicturePlugin_4", "scm-pmm-formplugin",
                    new Object[] {});
        } finally {
            IOUtils.closeQuietly(buffInputStream);
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(zipInputStream);
        }

    }

    private boolean isImgName(String name) {
        for (String imgName : MalConstant.IMG_NAME_LIST) {
            // Lower-casing with Locale.ROOT keeps the suffix test independent of the server's
            // default locale, so upper-case extensions match too.
            if (name.toLowerCase(Locale.ROOT).endsWith(imgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分配实体
     *
     * @param goodsIdsList 商品id值列表
     */
    private void allotEntity(List<Long> goodsIdsList) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // Creates one grid row per product found, in query order; ids with no matching product
        // produce no row.
        DynamicObjectCollection goodsList = QueryServiceHelper.query("pmm_prodmanage",
                "id,number,thumbnail,picture1,picture2,picture3,picture4",
                new QFilter[] { new QFilter("id", "in", goodsIdsList) });
        String hiddenLabel ="";
        TableValueSetter ts = new TableValueSetter();
        for (int i = 0; i < goodsList.size(); i++) {
            DynamicObject dynamicObject = goodsList.get(i);
            String number = dynamicObject.getString("number");
            ts.set("goods", dynamicObject.getLong("id"), i);
            // Products with a thumbnail get their "<number>_thumbnail" cache flag, which upload
            // later reads to decide whether to ask before a zip import.
            if (StringUtils.isNotBlank(dynamicObject.get("thumbnail"))) {
                ts.set("thumbnail", dynamicObject.get("thumbnail"), i);
                this.getPageCache().put(number + "_thumbnail", "true");
            } else {
                // Any product with any blank slot sets hiddenLabel to "increase" for the whole
                // form.
                hiddenLabel = "increase";
            }
            // j runs 1 to 4, covering picture1 to picture4; one filled picture is enough to set
            // the "<number>_picture" flag.
            for (int j = 1; j < 5; j++) {
                String pictureKey = "picture" + j;
                String picture = dynamicObject.getString(pictureKey);
                if (StringUtils.isNotEmpty(picture)) {
                    ts.set(pictureKey, picture, i);
                    this.getPageCache().put(number + "_picture", "true");
                } else {
                    hiddenLabel = "increase";
                }
            }
        }
        this.getPageCache().put("hiddenLabel", hiddenLabel);

        // All rows are created in one call from the collected column values.
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * @param imageName 图片名称
     * @param imageUrl 图片地址
     * @return 临时附件
     */
    private Map<String, Object> saveUrlFile2TempAttachment(String imageName, String imageUrl) {
        Map<String, Object> attachItem = new HashMap<>();
        // Without a name, the text after the last '/' of the URL is used, e.g. "a/b/c.jpg" gives
        // "c.jpg"; a URL whose only slash is at index 0 is kept whole.
        if (StringUtils.isEmpty(imageName)) {
            imageName = imageUrl;
            if (imageName.lastIndexOf('/') > 0)
                imageName = imageName.substring((imageName.lastIndexOf('/') + 1));
        }
        attachItem.put("name", imageName);
        // A random uid gives each descriptor a distinct identity even when names repeat.
        attachItem.put("uid", UUID.randomUUID().toString());
        attachItem.put("url", imageUrl);
        attachItem.put("status", "success");
        attachItem.put("entityNum", "pmm_importpicture");
        attachItem.put("attKey", "picture");
        attachItem.put("client", "web");
        return attachItem;

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Row numbers of rows without a thumbnail are collected for every operation, but only
        // "save" acts on them.
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Integer> seqList = new ArrayList<>(16);
        for (DynamicObject row : entryentity) {
            if (StringUtils.isEmpty(row.getString("thumbnail"))) {
                seqList.add(row.getInt("seq"));
            }
        }

        if ("save".equals(operateKey)) {

            if (seqList.size() > 0) {
                // Saving is cancelled and each offending row is listed on its own line.
                args.setCancel(true);
                StringBuilder strBuilder = new StringBuilder();
                for (Integer seq : seqList) {
                    strBuilder.append(ResManager.loadKDString("第{0}行主图为空。", "PmmImportPicturePlugin_13", "scm-pmm-formplugin",
                            new Object[] {seq})).append('\n');
                }
                // Drops the trailing newline for the summary text.
                String str = strBuilder.substring(0, strBuilder.length() - 1);
                this.getView().showMessage(
                        ResManager.loadKDString("保存图片失败。", "PmmImportPicturePlugin_2", "scm-pmm-formplugin", new Object[] {str}),
                        strBuilder.toString(), MessageTypes.Default);
            } else {
                try {
                    dotask();
                } catch (KDException e) {
                    // Job dispatch failures are logged with their stack trace and rethrown as a
                    // business exception, which stops the operation.
                    log.error("图片上传失败", ExceptionUtil.getStackTrace(e));
                    throw new KDBizException(e.getMessage());
                }
            }
        }

    }

    /**
     * 构建导入任务并调度
     */
    private void doImportTask(String zipFileUrl, boolean coverFlag) {
        // The job is told the current row count along with the archive URL and the chosen mode.
        int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("pmm");
        // 设置后台任务类型
        jobInfo.setJobType(JobType.REALTIME);
        // 设置后台任务名称
        jobInfo.setName(
                ResManager.loadKDString("图片更新中。", "PmmImportPicturePlugin_12", "scm-pmm-formplugin", new Object[] {}));
        // 设置后台任务ID
        jobInfo.setId(UUID.randomUUID().toString());
        // 设置后台任务实现类
        jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmPictureTask");
        Map<String, Object> params = new HashMap<>();

        // 设置后台任务参数
        params.put("size", size);
        params.put("coverflag", coverFlag);
        params.put("zipfileurl", zipFileUrl);
        jobInfo.setParams(params);

        // 设置任务结束后关闭的回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "importtaskcloseback");
        // 转换为任务表单
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("图片上传中。", "PmmImportPicturePlugin_11", "scm-pmm-formplugin",
                new Object[] {}));
        // Closing the progress form routes the result to importtaskcloseback through
        // closedCallBack.
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 不显示进入后台按钮
        jobFormInfo.setCanBackground(false);
        // 调度后台任务
        JobForm.dispatch(jobFormInfo, this.getView());

    }

    private void dotask() {

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("pmm");
        // 设置后台任务类型
        jobInfo.setJobType(JobType.REALTIME);
        // 设置后台任务名称
        jobInfo.setName(
                ResManager.loadKDString("图片保存中。", "PmmImportPicturePlugin_10", "scm-pmm-formplugin", new Object[] {}));
        // 设置后台任务ID
        jobInfo.setId(UUID.randomUUID().toString());
        // 设置后台任务实现类
        jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmImportPictureTask");
        Map<String, Object> params = new HashMap<>();

        // 设置后台任务参数

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> goodsIds = (List<Long>) customParams.get("goodsIds");
        params.put("goodsIds", goodsIds);
        // With no zip import on this page the save job is told to overwrite; after an import it
        // receives the cached "true" or "false" string.
        if (null == this.getPageCache().get("coverFlag")) {
            params.put("coverFlag", true);
        } else {
            params.put("coverFlag", this.getPageCache().get("coverFlag"));
        }
        DynamicObjectCollection uploadGoodsList =
                getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map thumbnailMap = new HashMap<>();
        Map pictureMap = new HashMap<>();
        for (DynamicObject entryDyn : uploadGoodsList) {
            DynamicObject goods = (DynamicObject) entryDyn.get("goods");
            if (goods != null) {
                // Rows without a product are skipped. thumbnailMap is keyed by product number;
                // pictureMap by number plus slot digit, e.g. number "P1" and picture2 give key
                // "P12".
                String number = goods.getString("number");
                thumbnailMap.put(number, entryDyn.get("thumbnail"));
                for (int i = 1; i < 5; i++) {
                    pictureMap.put(number + i, entryDyn.get("picture" + i));
                }
            }
        }
        params.put("thumbnailMap", thumbnailMap);
        params.put("pictureMap", pictureMap);

        jobInfo.setParams(params);

        // 设置任务结束后关闭的回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        // 转换为任务表单
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("图片保存中。", "PmmImportPicturePlugin_10", "scm-pmm-formplugin",
                new Object[] {}));
        // Completion is routed to the taskcloseback branch of closedCallBack, which clears the
        // import markers on success.
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 显示进入后台按钮
        jobFormInfo.setCanBackground(true);
        // 调度后台任务
        JobForm.dispatch(jobFormInfo, this.getView());
    }

}
