/*
 * Declares submit and unsubmit as two steps: a handle method checks SPU SKU entries and returns a
 * result map, and the matching show method turns that map into a message on the view; both take
 * the same map from selected entry id to row index.
 */
package kd.scm.pmm.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 商品SPU关联SKU分录的提交、撤销提交校验服务
 */
public interface IPmmSpuValidatorService {

    Map<String, Object> submitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs);

    void submitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs);

    Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs);

    void unSubmitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs);
}
