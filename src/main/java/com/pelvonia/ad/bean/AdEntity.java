/*
 * Holds one platform entry of ad config, mapped from JSON with Gson's SerializedName keys, and
 * picks ad ids from it. getRandomAdId, getQpRandomAdId, getRandomMtg and getRandomMtgQp each pick
 * at random from their own list. getIdShowNumId first passes a percent gate and then picks by
 * showNum weight. Before qpAdId is read, filterQpIds drops ids whose count for today, kept in
 * SpManager, has reached the limit AdConfigManager.getShowNumLimits gives for this name. The
 * removal edits qpAdId itself, so a dropped id stays gone for this object's lifetime. Each picker
 * catches its own exceptions and returns null.
 */
package com.pelvonia.ad.bean;

import android.text.TextUtils;

import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.SpManager;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEntity {
    /**
     * Pool for getRandomAdId, which picks from it uniformly.
     */
    private List<String> adId;
    /**
     * Pool for getQpAdId and getQpRandomAdId. Both run filterQpIds first, so ids can be removed
     * from this list in place.
     */
    private List<String> qpAdId;

    private int dev;
    private int gailv;
    /**
     * Starts at -1 and keeps that value unless setNew_gailv or deserialisation gives it another.
     */
    private int new_gailv = -1;
    private int qp_gailv;
    /**
     * Starts at -1 and keeps that value unless setTime or deserialisation gives it another.
     */
    private int time = -1;
    private int status;
    private String name;

    /**
     * Read from the JSON key id_show_num. These are the candidates for getIdShowNumId's weighted
     * pick.
     */
    @SerializedName("id_show_num")
    private List<ShowNumEntry> adIdShowNumEntityList;
    /**
     * Percent gate for getIdShowNumId. A value of 0 or less makes it return null.
     */
    private int id_show_num_gailv;
    private int new_id_show_num_gailv;

    /**
     * One weighted candidate, read from the JSON keys a, b and c. getIdShowNumId weights its pick
     * by showNum; weight is not read in this class.
     */
    public static final class ShowNumEntry {
        @SerializedName("a")
        public String adId;
        @SerializedName("b")
        public int weight;
        @SerializedName("c")
        public int showNum;
    }

    /**
     * Removes from qpAdId every id whose stored count for today is at or above the limit. Nothing
     * changes when there is no matching limit or the limit is 0 or less.
     */
    private void filterQpIds() {
        if (qpAdId == null || qpAdId.size() <= 0) return;
        // Each id is appended to this key. For name "gdt" and id "123" the key is
        // "show_ad_num_gdt_123".
        String key = "show_ad_num_" + name + "_";
        // Stays -1 when no limit entry matches, which skips the filter below.
        int max = -1;
        JSONArray limits = AdConfigManager.getShowNumLimits();
        if (limits != null && limits.length() > 0) {
            for (int i = 0; i < limits.length(); i++) {
                JSONObject jsonObject = limits.optJSONObject(i);
                // The first entry whose name equals this entry's name and whose type is "shipin"
                // supplies the limit. Later matches are ignored.
                if (jsonObject.optString("name").equals(name)
                        && jsonObject.optString("type").equals("shipin")) {
                    max = jsonObject.optInt("num");
                    break;
                }
            }
        }
        if (max > 0) {
            // Today's date in yyyyMMdd form, compared with the date part of each stored value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String date = sdf.format(new Date());
            // Removing through the iterator lets ids be deleted during the loop. The list must be
            // modifiable.
            for (Iterator<String> iterator = qpAdId.iterator(); iterator.hasNext(); ) {
                String showIdKey = key + iterator.next();
                String showNum = SpManager.getString(showIdKey, null);
                if (!TextUtils.isEmpty(showNum)) {
                    // Stored values have the form date-count. With max 3, today's date with count
                    // 3 removes the id and count 2 keeps it. Any earlier date keeps the id
                    // whatever its count.
                    String[] parts = showNum.split("-");
                    if (parts[0].equals(date) && Integer.parseInt(parts[1]) >= max) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public List<String> getAdId() {
        return adId;
    }

    public List<ShowNumEntry> getAdIdShowNumEntityList() {
        return adIdShowNumEntityList;
    }

    public int getDev() {
        return dev;
    }

    public int getGailv() {
        return gailv;
    }

    /**
     * Returns null when the list is empty, the gate fails or an exception is caught. nextInt(100)
     * draws 0 to 99 and null is returned when the draw exceeds the gate. A gate of 30 passes on 0
     * to 30, which is 31 draws in 100. A gate of 100 or more always passes.
     */
    public String getIdShowNumId() {
        try {
            if (adIdShowNumEntityList == null || adIdShowNumEntityList.size() <= 0)
                return null;

            if (id_show_num_gailv <= 0
                    || new Random().nextInt(100) > id_show_num_gailv)
                return null;

            if (adIdShowNumEntityList.size() == 0) {
                return null;
            } else if (adIdShowNumEntityList.size() == 1) {
                // A single entry is returned without its showNum being read.
                return adIdShowNumEntityList.get(0).adId;
            } else {
                // nums holds running totals. With showNum 2, 3, 5 it becomes [2, 5, 10] and the
                // draw is 1 to 10. Boundaries are checked from the top down, so 6 to 10 picks
                // entry 2, 3 to 5 picks entry 1, and 1 to 2 picks entry 0. A total of 0 makes
                // nextInt throw, and the catch returns null.
                int[] nums = new int[adIdShowNumEntityList.size()];
                int sumWeight = 0;
                for (int i = 0; i < adIdShowNumEntityList.size(); i++) {
                    sumWeight += adIdShowNumEntityList.get(i).showNum;
                    nums[i] = sumWeight;
                }
                int random = new Random().nextInt(sumWeight) + 1;
                for (int i = nums.length - 2; i >= 0; i--) {
                    if (random > nums[i]) {
                        return adIdShowNumEntityList.get(i + 1).adId;
                    }
                }
                return adIdShowNumEntityList.get(0).adId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getId_show_num_gailv() {
        return id_show_num_gailv;
    }

    public String getName() {
        return name;
    }

    public int getNew_gailv() {
        return new_gailv;
    }

    public int getNew_id_show_num_gailv() {
        return new_id_show_num_gailv;
    }

    /**
     * Returns the same list object after filtering, so callers see, and can change, this entity's
     * own list.
     */
    public List<String> getQpAdId() {
        filterQpIds();
        return qpAdId;
    }

    /**
     * The null and empty check runs before filtering. If filtering empties the list, nextInt(0)
     * throws and the catch returns null.
     */
    public String getQpRandomAdId() {
        try {
            if (qpAdId == null || qpAdId.size() <= 0) return null;

            filterQpIds();

            if (qpAdId.size() == 1) {
                return qpAdId.get(0);
            } else {
                return qpAdId.get(new Random().nextInt(qpAdId.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getQp_gailv() {
        return qp_gailv;
    }

    /**
     * Uniform pick. A single id is returned directly.
     */
    public String getRandomAdId() {
        try {
            if (adId == null || adId.size() <= 0) return null;
            if (adId.size() == 1) {
                return adId.get(0);
            } else {
                return adId.get(new Random().nextInt(adId.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class MtgInfo {
        public String pId;
        public String uId;
    }

    /**
     * Public lists read by getRandomMtg and getRandomMtgQp respectively.
     */
    public List<MtgInfo> mtg;
    public List<MtgInfo> mtg_qp;

    public MtgInfo getRandomMtg() {
        try {
            if (mtg == null || mtg.size() <= 0) return null;
            if (mtg.size() == 1) {
                return mtg.get(0);
            } else {
                // Draws 0 to 999 and takes the remainder. With 3 entries, index 0 comes up on 334
                // draws and indexes 1 and 2 on 333 each. Indexes of 1000 and above are never
                // reached.
                int index = new Random().nextInt(1000) % mtg.size();
                return mtg.get(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public MtgInfo getRandomMtgQp() {
        try {
            if (mtg_qp == null || mtg_qp.size() <= 0) return null;
            if (mtg_qp.size() == 1) {
                return mtg_qp.get(0);
            } else {
                // Same remainder pick as getRandomMtg, over mtg_qp.
                int index = new Random().nextInt(1000) % mtg_qp.size();
                return mtg_qp.get(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    public int getTime() {
        return time;
    }

    public void setAdId(List<String> adId) {
        this.adId = adId;
    }

    public void setAdIdShowNumEntityList(List<ShowNumEntry> adIdShowNumEntityList) {
        this.adIdShowNumEntityList = adIdShowNumEntityList;
    }

    public void setDev(int dev) {
        this.dev = dev;
    }

    public void setGailv(int gailv) {
        this.gailv = gailv;
    }

    public void setId_show_num_gailv(int id_show_num_gailv) {
        this.id_show_num_gailv = id_show_num_gailv;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew_gailv(int new_gailv) {
        this.new_gailv = new_gailv;
    }

    public void setNew_id_show_num_gailv(int new_id_show_num_gailv) {
        this.new_id_show_num_gailv = new_id_show_num_gailv;
    }

    public void setQpAdId(List<String> qpAdId) {
        this.qpAdId = qpAdId;
    }

    public void setQp_gailv(int qp_gailv) {
        this.qp_gailv = qp_gailv;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
