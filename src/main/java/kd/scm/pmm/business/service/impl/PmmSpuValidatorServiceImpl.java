/*
 * Submit and unsubmit both run handle, which walks every SPU's SKU map entries, checks each
 * selected entry, and on success sets its confirm status to A or back to C, while failures become
 * numbered row messages. The result map carries successNum, failNum and errors, and the show
 * methods read exactly those keys, so they need a map built by handle. Nothing is saved here.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;

/**
 * 商品SPU关联SKU分录的提交、撤销提交：校验所选分录（未选择时为全部分录）并改写确认状态，保存由调用方完成。
 * 确认状态：C 暂存，A 待审核，B 已审核，D 审核不通过。
 */
public class PmmSpuValidatorServiceImpl implements IPmmSpuValidatorService {

    private static final String ENTRY = "spuskumapentry";

    @Override
    public Map<String, Object> submitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        return handle(spus, selectEntryIdAndRowIndexs, true);
    }

    @Override
    public void submitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        showMessage(res, view, ResManager.loadKDString("提交成功。", "PmmSpuValidatorServiceImpl_0", "scm-pmm-business"),
                ResManager.loadKDString("提交成功{0}条，失败{1}条。", "PmmSpuValidatorServiceImpl_1", "scm-pmm-business",
                        res.get("successNum"), res.get("failNum")));
    }

    @Override
    public Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        return handle(spus, selectEntryIdAndRowIndexs, false);
    }

    @Override
    public void unSubmitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        showMessage(res, view, ResManager.loadKDString("撤销提交成功。", "PmmSpuValidatorServiceImpl_2", "scm-pmm-business"),
                ResManager.loadKDString("撤销提交成功{0}条，失败{1}条。", "PmmSpuValidatorServiceImpl_3", "scm-pmm-business",
                        res.get("successNum"), res.get("failNum")));
    }

    /**
     * Counts and errors are totalled over all given SPUs together.
     */
    private Map<String, Object> handle(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs, boolean submit) {
        int successNum = 0;
        List<String> errors = new ArrayList<>(16);
        for (DynamicObject spu : spus) {
            DynamicObjectCollection entries = spu.getDynamicObjectCollection(ENTRY);
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // With an empty selection every entry is processed and reported by its index
                // within its own SPU; otherwise only entries whose id is in the map are, using the
                // given index. Example: selection {1001 -> 2} reports a failing entry 1001 as row
                // 3.
                Integer rowIndex = selectEntryIdAndRowIndexs.isEmpty() ? Integer.valueOf(i)
                        : selectEntryIdAndRowIndexs.get(entry.getLong("id"));
                if (null == rowIndex) {
                    continue;
                }
                String error = submit ? checkSubmit(entry) : checkUnSubmit(entry);
                if (null == error) {
                    // Status changes only on entries that pass the check; failed entries keep
                    // their status.
                    entry.set("confirmstatus", submit ? "A" : "C");
                    successNum++;
                } else {
                    // The index is zero-based, so one is added for the message.
                    errors.add(ResManager.loadKDString("第{0}行：{1}", "PmmSpuValidatorServiceImpl_4", "scm-pmm-business",
                            rowIndex + 1, error));
                }
            }
        }
        Map<String, Object> res = new HashMap<>(4);
        res.put("successNum", successNum);
        res.put("failNum", errors.size());
        res.put("errors", errors);
        return res;
    }

    private String checkSubmit(DynamicObject entry) {
        String confirmstatus = entry.getString("confirmstatus");
        // Entries in A or B are refused; C, D or an empty status can be submitted once goods are
        // linked.
        if ("A".equals(confirmstatus) || "B".equals(confirmstatus)) {
            return ResManager.loadKDString("已提交或已审核，不能重复提交。", "PmmSpuValidatorServiceImpl_5", "scm-pmm-business");
        }
        if (null == entry.getDynamicObject("goods")) {
            return ResManager.loadKDString("未关联商品，不能提交。", "PmmSpuValidatorServiceImpl_6", "scm-pmm-business");
        }
        return null;
    }

    private String checkUnSubmit(DynamicObject entry) {
        // Only A can go back to C; C, B, D and an empty status are all refused.
        if (!"A".equals(entry.getString("confirmstatus"))) {
            return ResManager.loadKDString("不是待审核状态，不能撤销提交。", "PmmSpuValidatorServiceImpl_7", "scm-pmm-business");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void showMessage(Map<String, Object> res, IFormView view, String successMsg, String summary) {
        // The cast depends on handle storing a List of strings under errors; a map without that
        // key fails at isEmpty.
        List<String> errors = (List<String>) res.get("errors");
        // The success notice appears only when nothing failed and at least one entry changed; a
        // selection that matches no entry gives the summary dialog with 0 and 0 and empty details.
        if (errors.isEmpty() && (int) res.get("successNum") > 0) {
            view.showSuccessNotification(successMsg);
        } else {
            view.showMessage(summary, String.join("\n", errors), MessageTypes.Default);
        }
    }
}
