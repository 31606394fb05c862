/*
 * Carries the data needed to print one waybill as a flat set of mutable fields, each read and
 * written through a plain getter and setter. No method checks, converts or derives a value.
 * Callers fill the fields from their own sources and the printing side reads them back. Nothing in
 * the class ties one field to another, so pairs such as childNum and childOrderStr, or weight and
 * weightJf, agree only if callers set both. Strings start as empty strings and numbers as zero, so
 * an unset field reads back as "" or 0, not null.
 */
package com.dh.aybs.entity;

/**
 * 运单打印所需数据实体类
 */
public class WaybillPrintDataEntity {
	//子订单数
	private int childNum=0;
	//子订单
	private String childOrderStr="";
	//主键
	private long pk_Id=0;
	//订单号
	private String waybillNo="";
	//货物名
	private String goodsName="";
	//数量
	private int number=0;
	//包装
	private String packing="";
	//保价金额
	private double goodsBjMoney=0;
	//代收款
	private double deliveryMoney=0;
	//重量
	private double weight=0;
	//计费重量
	private double weightJf=0;
	//体积
	private double volume=0;
	//备注
	private String remark="";
	//下单时间
	private String addTime="";
	//寄件人
	private String consignor="";
	//寄件人单位
	private String consignorCompanyName="";
	//寄件人电话
	private String consignorPhone="";
	//寄件人省份
	private String consignorProvince="";
	//寄件人城市
	private String consignorCity="";
	//寄件人区域
	private String consignorArea="";
	//寄件人地址
	private String consignorAddress="";
	//收件人
	private String consignee="";
	//收件人单位
	private String consigneeCompanyName="";
	//收件人电话
	private String consigneePhone="";
	//收件人省份
	private String consigneeProvince="";
	//收件人城市
	private String consigneeCity="";
	//收件人区域
	private String consigneeArea="";
	//收件人地址
	private String consigneeAddress="";
	//常规配送
	private String deliveries="";
	//是否回单值
	private String isReceiptVal="";
	//所属运输公司
	private String transportCompany="";
	//电子运单号
	private String ewbNo="";
	//始发站名称
	private String originName="";
	//目的站名称
	private String destinatioName="";
	//包装(下单)
	private String packageName="";
	//子订单(分拣)
	private String subOrders="";
	//标记目的地
	private String markDestination="";
    //始发地code
	private String originCode="";
	//业务模式
	private String businessModel="";
	//业务员
	private String sysRealName="";
	//打印模板
	private String printTemplate="";
	/**
	 * These trailing fields have no description of their own; like the rest, each starts as an
	 * empty string, so an unset one reads back as "" rather than null.
	 */
	private String originatingPoint = "";
	private String payType = "";
    private String shipperInfo = "";
    private String printSubOrders="";
    private String printSystemName="";
    private String servicePhone="";
    private String aySubOrders="";
    private String qrCode="";
    private String dispatchSecondSiteName = "";
	/**
	 * Returns the stored text unchanged; nothing in this class builds or checks the code's
	 * content.
	 */
	public String getQrCode() {
		return qrCode;
	}
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public String getDispatchSecondSiteName() {
		return dispatchSecondSiteName;
	}
	public void setDispatchSecondSiteName(String dispatchSecondSiteName) {
		this.dispatchSecondSiteName = dispatchSecondSiteName;
	}
	public String getAySubOrders() {
		return aySubOrders;
	}
	/**
	 * Held separately from subOrders, printSubOrders and childOrderStr; setting any one of these
	 * sub-order strings leaves the other three unchanged.
	 */
	public void setAySubOrders(String aySubOrders) {
		this.aySubOrders = aySubOrders;
	}
	public String getPrintSystemName() {
		return printSystemName;
	}
	public void setPrintSystemName(String printSystemName) {
		this.printSystemName = printSystemName;
	}
	public String getServicePhone() {
		return servicePhone;
	}
	public void setServicePhone(String servicePhone) {
		this.servicePhone = servicePhone;
	}
	public String getPrintSubOrders() {
		return printSubOrders;
	}
	public void setPrintSubOrders(String printSubOrders) {
		this.printSubOrders = printSubOrders;
	}
	public String getShipperInfo() {
		return shipperInfo;
	}
	public void setShipperInfo(String shipperInfo) {
		this.shipperInfo = shipperInfo;
	}
	public String getPayType() {
		return payType;
	}
	public void setPayType(String payType) {
		this.payType = payType;
	}
	public String getOriginatingPoint() {
		return originatingPoint;
	}
	public void setOriginatingPoint(String originatingPoint) {
		this.originatingPoint = originatingPoint;
	}
	public String getChildOrderStr() {
		return childOrderStr;
	}
	/**
	 * Does not update childNum. A caller storing, say, three sub-orders here must also call
	 * setChildNum(3) for the count to match the list.
	 */
	public void setChildOrderStr(String childOrderStr) {
		this.childOrderStr = childOrderStr;
	}
	public int getChildNum() {
		return childNum;
	}
	/**
	 * Any int is accepted, negative values included, and no comparison with childOrderStr is made.
	 */
	public void setChildNum(int childNum) {
		this.childNum = childNum;
	}
	public String getPrintTemplate() {
		return printTemplate;
	}
	/**
	 * Stored as a plain string; nothing here checks that it names an existing template.
	 */
	public void setPrintTemplate(String printTemplate) {
		this.printTemplate = printTemplate;
	}
	public long getPk_Id() {
		return pk_Id;
	}
	/**
	 * 0 is also the starting value, so reading 0 cannot tell an unset key from one set to 0.
	 */
	public void setPk_Id(long pk_Id) {
		this.pk_Id = pk_Id;
	}
	public String getWaybillNo() {
		return waybillNo;
	}
	public void setWaybillNo(String waybillNo) {
		this.waybillNo = waybillNo;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public int getNumber() {
		return number;
	}
	/**
	 * Takes any int with no lower bound; the value is not compared with childNum or the sub-order
	 * strings.
	 */
	public void setNumber(int number) {
		this.number = number;
	}
	public String getPacking() {
		return packing;
	}
	public void setPacking(String packing) {
		this.packing = packing;
	}
	public double getWeightJf() {
		return weightJf;
	}
	/**
	 * Not computed from weight or volume here. For example, weight 2.5 and weightJf 3.0 can both
	 * be stored, and each getter returns its own value unchanged.
	 */
	public void setWeightJf(double weightJf) {
		this.weightJf = weightJf;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public double getVolume() {
		return volume;
	}
	/**
	 * Stored as given; no unit conversion or rounding happens in this class.
	 */
	public void setVolume(double volume) {
		this.volume = volume;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getConsignor() {
		return consignor;
	}
	public void setConsignor(String consignor) {
		this.consignor = consignor;
	}
	public String getConsignorCompanyName() {
		return consignorCompanyName;
	}
	public void setConsignorCompanyName(String consignorCompanyName) {
		this.consignorCompanyName = consignorCompanyName;
	}
	public String getConsignorPhone() {
		return consignorPhone;
	}
	public void setConsignorPhone(String consignorPhone) {
		this.consignorPhone = consignorPhone;
	}
	public String getConsignorProvince() {
		return consignorProvince;
	}
	public void setConsignorProvince(String consignorProvince) {
		this.consignorProvince = consignorProvince;
	}
	public String getConsignorCity() {
		return consignorCity;
	}
	public void setConsignorCity(String consignorCity) {
		this.consignorCity = consignorCity;
	}
	public String getConsignorArea() {
		return consignorArea;
	}
	public void setConsignorArea(String consignorArea) {
		this.consignorArea = consignorArea;
	}
	public String getConsignorAddress() {
		return consignorAddress;
	}
	public void setConsignorAddress(String consignorAddress) {
		this.consignorAddress = consignorAddress;
	}
	public double getGoodsBjMoney() {
		return goodsBjMoney;
	}
	/**
	 * Amounts are held as doubles, so a value like 0.1 is kept as the nearest binary fraction; how
	 * many decimals appear is left to whatever formatting the reader applies.
	 */
	public void setGoodsBjMoney(double goodsBjMoney) {
		this.goodsBjMoney = goodsBjMoney;
	}
	public double getDeliveryMoney() {
		return deliveryMoney;
	}
	/**
	 * Stored independently of goodsBjMoney; no total of the two amounts is kept or updated.
	 */
	public void setDeliveryMoney(double deliveryMoney) {
		this.deliveryMoney = deliveryMoney;
	}
	public String getConsignee() {
		return consignee;
	}
	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}
	public String getConsigneeCompanyName() {
		return consigneeCompanyName;
	}
	public void setConsigneeCompanyName(String consigneeCompanyName) {
		this.consigneeCompanyName = consigneeCompanyName;
	}
	public String getConsigneePhone() {
		return consigneePhone;
	}
	public void setConsigneePhone(String consigneePhone) {
		this.consigneePhone = consigneePhone;
	}
	public String getConsigneeProvince() {
		return consigneeProvince;
	}
	public void setConsigneeProvince(String consigneeProvince) {
		this.consigneeProvince = consigneeProvince;
	}
	public String getConsigneeCity() {
		return consigneeCity;
	}
	public void setConsigneeCity(String consigneeCity) {
		this.consigneeCity = consigneeCity;
	}
	public String getConsigneeArea() {
		return consigneeArea;
	}
	public void setConsigneeArea(String consigneeArea) {
		this.consigneeArea = consigneeArea;
	}
	public String getIsReceiptVal() {
		return isReceiptVal;
	}
	/**
	 * Takes a String, not a boolean, so any text, including "", is stored and returned exactly as
	 * passed.
	 */
	public void setIsReceiptVal(String isReceiptVal) {
		this.isReceiptVal = isReceiptVal;
	}
	public String getConsigneeAddress() {
		return consigneeAddress;
	}
	public void setConsigneeAddress(String consigneeAddress) {
		this.consigneeAddress = consigneeAddress;
	}
	public String getDeliveries() {
		return deliveries;
	}
	public void setDeliveries(String deliveries) {
		this.deliveries = deliveries;
	}
	public String getTransportCompany() {
		return transportCompany;
	}
	public void setTransportCompany(String transportCompany) {
		this.transportCompany = transportCompany;
	}
	public String getEwbNo() {
		return ewbNo;
	}
	public void setEwbNo(String ewbNo) {
		this.ewbNo = ewbNo;
	}
	public String getOriginName() {
		return originName;
	}
	public void setOriginName(String originName) {
		this.originName = originName;
	}
	public String getDestinatioName() {
		return destinatioName;
	}
	/**
	 * The getter and setter keep the field's spelling, so JavaBeans-style mappers see a property
	 * named destinatioName.
	 */
	public void setDestinatioName(String destinatioName) {
		this.destinatioName = destinatioName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getSubOrders() {
		return subOrders;
	}
	/**
	 * A null argument replaces the empty-string default, and getSubOrders then returns null.
	 */
	public void setSubOrders(String subOrders) {
		this.subOrders = subOrders;
	}
	public String getMarkDestination() {
		return markDestination;
	}
	public void setMarkDestination(String markDestination) {
		this.markDestination = markDestination;
	}
	public String getOriginCode() {
		return originCode;
	}
	/**
	 * Separate from originName; setting the code neither looks up nor changes the name, so the two
	 * agree only if the caller sets both.
	 */
	public void setOriginCode(String originCode) {
		this.originCode = originCode;
	}
	public String getBusinessModel() {
		return businessModel;
	}
	public void setBusinessModel(String businessModel) {
		this.businessModel = businessModel;
	}
	public String getSysRealName() {
		return sysRealName;
	}
	/**
	 * Stores the value as given, with no trimming, and returns it unchanged from getSysRealName.
	 */
	public void setSysRealName(String sysRealName) {
		this.sysRealName = sysRealName;
	}

}
