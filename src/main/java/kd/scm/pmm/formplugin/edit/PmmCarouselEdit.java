/*
 * Fills the carousel entry grid's picture column from images uploaded through the advcontoolbarap
 * toolbar. The upload handler counts the rows whose picture is blank, adds only as many rows as
 * are still needed, and then writes the uploaded URLs into the blank rows from top to bottom.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class PmmCarouselEdit  extends AbstractBasePlugIn implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar advToolBar = (Toolbar) this.getControl("advcontoolbarap");
        advToolBar.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
        // Blank rows are reused first, so only the shortfall is added: with 3 URLs and 1 blank
        // row, 2 rows are created; if blank rows outnumber the URLs, the difference is zero or
        // negative and no row is added.
        int emptyConut = 0;
        for(DynamicObject dynamicObject : dataEntitys){
            if(StringUtils.isBlank(dynamicObject.getString("picture"))) {
                emptyConut++;
            }
        }
        for(int i = 0;i < urls.length-emptyConut;i++){
            this.getView().invokeOperation("newentry");
        }
        // The grid is read again because the array taken before the newentry calls does not
        // contain the rows they added.
        dataEntitys = entry.getEntryData().getDataEntitys();
        int urlIndex = 0;
        // fill empty rows with the uploaded pictures, in order
        for(int i = 0; i < dataEntitys.length && urlIndex < urls.length;i++){
            // The double negative means the picture is blank, so rows that already hold a picture
            // are never overwritten.
            if(!StringUtils.isNotBlank(dataEntitys[i].getString("picture"))){
                this.getModel().setValue("picture",urls[urlIndex],i);
                urlIndex++;
            }
        }
    }


}
