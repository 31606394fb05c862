/*
 * Turns a waybill into CPCL print jobs encoded as GBK bytes. build picks a layout from the
 * entity's print template. Each layout opens with head, places text, barcodes and rules with
 * helpers that each return the next free y position, and closes with tail. The sub-order template
 * yields one job per chosen sub-order, while the receipt and main templates yield one job each.
 * Positions are printer dots that grow downward, so each helper's return value must be passed to
 * the next call.
 */
package com.dh.aybs.print.service;

import com.dh.aybs.entity.WaybillPrintDataEntity;
import com.dh.aybs.print.bean.PrintParamsBean;
import com.dh.aybs.print.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 按打印模板把运单排成 CPCL 指令（GBK），每张标签一段
 */
class PrintLabels {
    /**
     * Characters per printed line in text, counted as Java chars; text keeps at most two lines, so
     * anything past 48 characters is not printed.
     */
    private static final int LINE_CHARS = 24;

    /**
     * A null or unknown template falls through to the main bill, because s turns null into an
     * empty string. For the sub-order template, sub-orders come from aySubOrders when it is not
     * blank, else from subOrders. total is childNum when positive, otherwise the number listed:
     * childNum 0 with "S1,S2,S3" gives 3.
     */
    static List<byte[]> build(PrintParamsBean p, WaybillPrintDataEntity e) {
        List<byte[]> jobs = new ArrayList<>();
        String template = s(e.getPrintTemplate());
        if (template.equals("printAySonBill")) {
            List<String> all = split(StringUtils.isEmpty(e.getAySubOrders()) ? e.getSubOrders() : e.getAySubOrders());
            int total = e.getChildNum() > 0 ? e.getChildNum() : all.size();
            for (String subNo : chooseSubOrders(e, all)) {
                // indexOf gives -1 for a sub-order taken from printSubOrders that is not in the
                // list, so index becomes 0 and sonBill prints no n/total suffix; a listed one gets
                // its 1-based position, e.g. S2 prints 2/3.
                jobs.add(gbk(sonBill(p, e, subNo, all.indexOf(subNo) + 1, total)));
            }
        } else if (template.equals("printRongHuiHd")) {
            jobs.add(gbk(receipt(p, e)));
        } else {
            jobs.add(gbk(mainBill(p, e)));
        }
        return jobs;
    }

    /**
     * printSubOrders（子单号）优先；否则 childOrderStr 为从 1 起的序号；都为空时打印全部子单
     */
    static List<String> chooseSubOrders(WaybillPrintDataEntity e, List<String> all) {
        if (!StringUtils.isEmpty(e.getPrintSubOrders())) {
            return split(e.getPrintSubOrders());
        }
        if (StringUtils.isEmpty(e.getChildOrderStr())) {
            return all;
        }
        List<String> chosen = new ArrayList<>();
        // Example: with all = [A, B, C] and childOrderStr "3,1,x,5", this yields [C, A], because x
        // fails to parse and 5 is out of range; a repeated index prints that label twice.
        for (String idx : split(e.getChildOrderStr())) {
            try {
                int i = Integer.parseInt(idx);
                if (i >= 1 && i <= all.size()) {
                    chosen.add(all.get(i - 1));
                }
            } catch (NumberFormatException ex) {
                // 非数字序号忽略
            }
        }
        return chosen;
    }

    /**
     * Lays the main bill out top to bottom. With one-line texts, the title sits at y 10, the
     * barcode starts at 54 and the waybill line at 144, and each later item starts where the
     * previous helper left off.
     */
    private static String mainBill(PrintParamsBean p, WaybillPrintDataEntity e) {
        StringBuilder sb = head(p);
        int y = text(sb, 10, 10, s(e.getPrintSystemName()) + " " + s(e.getTransportCompany()));
        y = barcode(sb, y + 10, e.getWaybillNo());
        y = text(sb, 10, y, "运单号：" + s(e.getWaybillNo()));
        y = line(sb, p, y);
        y = text(sb, 10, y, "收：" + s(e.getConsignee()) + " " + s(e.getConsigneePhone()));
        y = text(sb, 10, y, s(e.getConsigneeProvince()) + s(e.getConsigneeCity()) + s(e.getConsigneeArea()) + s(e.getConsigneeAddress()));
        y = line(sb, p, y);
        y = text(sb, 10, y, "寄：" + s(e.getConsignor()) + " " + s(e.getConsignorPhone()));
        y = text(sb, 10, y, s(e.getConsignorProvince()) + s(e.getConsignorCity()) + s(e.getConsignorArea()) + s(e.getConsignorAddress()));
        y = line(sb, p, y);
        y = text(sb, 10, y, "始发：" + s(e.getOriginName()) + "  目的：" + s(e.getDestinatioName()));
        y = text(sb, 10, y, "货物：" + s(e.getGoodsName()) + "  件数：" + e.getNumber() + "  重量：" + num(e.getWeight()) + "kg");
        y = text(sb, 10, y, "付款方式：" + s(e.getPayType()) + "  代收款：" + num(e.getDeliveryMoney()));
        y = text(sb, 10, y, "备注：" + s(e.getRemark()));
        text(sb, 10, y, "下单时间：" + s(e.getAddTime()));
        return tail(sb);
    }

    /**
     * Puts the sub-order's barcode first at y 20, then its number, a rule and a few waybill
     * fields; the n/total suffix appears only when index is positive.
     */
    private static String sonBill(PrintParamsBean p, WaybillPrintDataEntity e, String subNo, int index, int total) {
        StringBuilder sb = head(p);
        int y = barcode(sb, 20, subNo);
        y = text(sb, 10, y, "子单号：" + subNo + (index > 0 ? "  " + index + "/" + total : ""));
        y = line(sb, p, y);
        y = text(sb, 10, y, "运单号：" + s(e.getWaybillNo()));
        y = text(sb, 10, y, "收：" + s(e.getConsignee()) + " " + s(e.getConsigneePhone()));
        y = text(sb, 10, y, "目的：" + s(e.getDestinatioName()));
        text(sb, 10, y, "货物：" + s(e.getGoodsName()));
        return tail(sb);
    }

    private static String receipt(PrintParamsBean p, WaybillPrintDataEntity e) {
        StringBuilder sb = head(p);
        // The title is enlarged with SETMAG 2 2, and magnification is reset before any other text;
        // the barcode then starts at y 70, below the enlarged title.
        sb.append("SETMAG 2 2\r\n");
        sb.append("TEXT 24 0 10 10 回单\r\n");
        sb.append("SETMAG 0 0\r\n");
        int y = barcode(sb, 70, e.getWaybillNo());
        y = text(sb, 10, y, "运单号：" + s(e.getWaybillNo()));
        y = line(sb, p, y);
        y = text(sb, 10, y, "收：" + s(e.getConsignee()) + " " + s(e.getConsigneePhone()));
        y = text(sb, 10, y, "寄：" + s(e.getConsignor()) + " " + s(e.getConsignorPhone()));
        y = text(sb, 10, y, "货物：" + s(e.getGoodsName()) + "  件数：" + e.getNumber());
        text(sb, 10, y, "签收人：");
        return tail(sb);
    }

    /**
     * Opens a CPCL label: the header line carries the page height from the params, followed by
     * page width, contrast taken from density, and speed; every command ends with CR LF.
     */
    private static StringBuilder head(PrintParamsBean p) {
        StringBuilder sb = new StringBuilder();
        sb.append("! 0 200 200 ").append(p.getPageHeight()).append(" 1\r\n");
        sb.append("PAGE-WIDTH ").append(p.getPageWidth()).append("\r\n");
        sb.append("CONTRAST ").append(p.getDensity()).append("\r\n");
        sb.append("SPEED ").append(p.getSpeed()).append("\r\n");
        return sb;
    }

    /**
     * FORM then PRINT ends the label and makes the printer print everything built before it.
     */
    private static String tail(StringBuilder sb) {
        return sb.append("FORM\r\nPRINT\r\n").toString();
    }

    /** 写一段文字，超长折成两行；返回下一行的 y */
    private static int text(StringBuilder sb, int x, int y, String t) {
        // Trimmed first, so blank text emits nothing and y comes back unchanged. Example at y 100
        // with 30 characters: 24 print at 100, 6 print at 134, and 168 is returned.
        String rest = t.trim();
        for (int i = 0; i < 2 && rest.length() > 0; i++) {
            String part = rest.length() > LINE_CHARS ? rest.substring(0, LINE_CHARS) : rest;
            sb.append("TEXT 24 0 ").append(x).append(' ').append(y).append(' ').append(part).append("\r\n");
            rest = rest.substring(part.length());
            y += 34;
        }
        return y;
    }

    /**
     * Code 128 barcode 80 dots high at x 40; returns y + 90, which leaves 10 dots below it. Null
     * data becomes an empty barcode value.
     */
    private static int barcode(StringBuilder sb, int y, String data) {
        sb.append("BARCODE 128 1 1 80 40 ").append(y).append(' ').append(s(data)).append("\r\n");
        return y + 90;
    }

    /**
     * Draws a 2-dot rule across the full page width at y and returns y + 8.
     */
    private static int line(StringBuilder sb, PrintParamsBean p, int y) {
        sb.append("LINE 0 ").append(y).append(' ').append(p.getPageWidth()).append(' ').append(y).append(" 2\r\n");
        return y + 8;
    }

    /**
     * Splits on ASCII comma, full-width comma or semicolon, trims each item and drops blank ones,
     * so " A, ,B，C" gives [A, B, C]; null gives an empty list.
     */
    private static List<String> split(String str) {
        List<String> list = new ArrayList<>();
        if (str != null) {
            for (String item : str.split("[,，;]")) {
                if (!StringUtils.isEmpty(item)) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    /**
     * Up to two decimals without trailing zeros: 12.50 gives 12.5 and 3.0 gives 3.
     */
    private static String num(double d) {
        return new DecimalFormat("0.##").format(d);
    }

    /**
     * GBK is not among the charsets every Java runtime must support, so a missing one surfaces
     * from build as an unchecked IllegalStateException.
     */
    private static byte[] gbk(String cmd) {
        try {
            return cmd.getBytes("GBK");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
