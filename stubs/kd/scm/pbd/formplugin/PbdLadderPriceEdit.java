// Stand-in for another application's form: the ladder-price dialog pbd_ladderprice. Its rows come from the
// "ladderPrices" parameter, and its OK button (btnok) returns {"entry": List<LadderPriceInfo>} to the opener.
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.malcore.domain.LadderPriceInfo;

public class PbdLadderPriceEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (LadderPriceInfo tier : tiers()) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("qtyfrom", tier.getQtyfrom(), row);
            this.getModel().setValue("qtyto", tier.getQtyto(), row);
            this.getModel().setValue("ladprice", tier.getLadprice(), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // the callers give every tier the same currency
        List<LadderPriceInfo> given = tiers();
        Long currId = given.isEmpty() ? null : given.get(0).getCurrId();
        List<LadderPriceInfo> entry = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
            entry.add(new LadderPriceInfo(row.getBigDecimal("qtyfrom"), row.getBigDecimal("qtyto"), row.getBigDecimal("ladprice"), currId));
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("entry", entry);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private List<LadderPriceInfo> tiers() {
        Object ladderPrices = this.getView().getFormShowParameter().getCustomParam("ladderPrices");
        return ladderPrices == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList((String) ladderPrices, LadderPriceInfo.class);
    }
}
