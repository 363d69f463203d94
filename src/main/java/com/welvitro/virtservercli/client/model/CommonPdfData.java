/*
 * Holds ten report values: user and item names, item address, virt counts, generation time, report
 * title and item counts. Gson maps them to JSON by the @SerializedName keys. Each property has a
 * getter, a void setter and a fluent method that sets it and returns this, so calls chain, e.g.
 * new CommonPdfData().userName("a").totalVirts(3). Every field starts null, so a missing JSON key
 * stays null rather than zero. equals, hashCode and toString each cover all ten fields.
 */
package com.welvitro.virtservercli.client.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import org.joda.time.DateTime;

/**
 * CommonPdfData
 */

public class CommonPdfData {
  /**
   * The JSON key is taken from this annotation, not the field name, so renaming the field keeps
   * the wire key unless the annotation changes too.
   */
  @SerializedName("userName")
  private String userName = null;

  @SerializedName("itemName")
  private String itemName = null;

  @SerializedName("itemAddress")
  private String itemAddress = null;

  /**
   * Integer rather than int so an absent value can stay null instead of defaulting to 0.
   */
  @SerializedName("runningVirts")
  private Integer runningVirts = null;

  @SerializedName("virtsAllowedToRun")
  private Integer virtsAllowedToRun = null;

  @SerializedName("totalVirts")
  private Integer totalVirts = null;

  @SerializedName("generationDate")
  private DateTime generationDate = null;

  @SerializedName("reportTitle")
  private String reportTitle = null;

  @SerializedName("reportItemCount")
  private Long reportItemCount = null;

  @SerializedName("totalItemCount")
  private Long totalItemCount = null;

  /**
   * Fluent form: assigns and returns this for chaining; the plain setter below does the same
   * without a return value.
   */
  public CommonPdfData userName(String userName) {
    this.userName = userName;
    return this;
  }

   /**
   * Get userName
   * @return userName
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public CommonPdfData itemName(String itemName) {
    this.itemName = itemName;
    return this;
  }

   /**
   * Get itemName
   * @return itemName
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public CommonPdfData itemAddress(String itemAddress) {
    this.itemAddress = itemAddress;
    return this;
  }

   /**
   * Get itemAddress
   * @return itemAddress
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getItemAddress() {
    return itemAddress;
  }

  public void setItemAddress(String itemAddress) {
    this.itemAddress = itemAddress;
  }

  public CommonPdfData runningVirts(Integer runningVirts) {
    this.runningVirts = runningVirts;
    return this;
  }

   /**
   * Get runningVirts
   * @return runningVirts
  **/
  @ApiModelProperty(example = "null", value = "")
  public Integer getRunningVirts() {
    return runningVirts;
  }

  public void setRunningVirts(Integer runningVirts) {
    this.runningVirts = runningVirts;
  }

  /**
   * Nothing ties runningVirts, virtsAllowedToRun and totalVirts together; any combination,
   * including nulls, is stored as given.
   */
  public CommonPdfData virtsAllowedToRun(Integer virtsAllowedToRun) {
    this.virtsAllowedToRun = virtsAllowedToRun;
    return this;
  }

   /**
   * Get virtsAllowedToRun
   * @return virtsAllowedToRun
  **/
  @ApiModelProperty(example = "null", value = "")
  public Integer getVirtsAllowedToRun() {
    return virtsAllowedToRun;
  }

  public void setVirtsAllowedToRun(Integer virtsAllowedToRun) {
    this.virtsAllowedToRun = virtsAllowedToRun;
  }

  public CommonPdfData totalVirts(Integer totalVirts) {
    this.totalVirts = totalVirts;
    return this;
  }

   /**
   * Get totalVirts
   * @return totalVirts
  **/
  @ApiModelProperty(example = "null", value = "")
  public Integer getTotalVirts() {
    return totalVirts;
  }

  public void setTotalVirts(Integer totalVirts) {
    this.totalVirts = totalVirts;
  }

  /**
   * equals compares this through Joda's DateTime.equals, which also compares chronology and zone,
   * so the same instant in two zones does not match.
   */
  public CommonPdfData generationDate(DateTime generationDate) {
    this.generationDate = generationDate;
    return this;
  }

   /**
   * Get generationDate
   * @return generationDate
  **/
  @ApiModelProperty(example = "null", value = "")
  public DateTime getGenerationDate() {
    return generationDate;
  }

  public void setGenerationDate(DateTime generationDate) {
    this.generationDate = generationDate;
  }

  public CommonPdfData reportTitle(String reportTitle) {
    this.reportTitle = reportTitle;
    return this;
  }

   /**
   * Get reportTitle
   * @return reportTitle
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getReportTitle() {
    return reportTitle;
  }

  public void setReportTitle(String reportTitle) {
    this.reportTitle = reportTitle;
  }

  /**
   * reportItemCount and totalItemCount are stored independently; nothing here keeps the first at
   * or below the second.
   */
  public CommonPdfData reportItemCount(Long reportItemCount) {
    this.reportItemCount = reportItemCount;
    return this;
  }

   /**
   * Get reportItemCount
   * @return reportItemCount
  **/
  @ApiModelProperty(example = "null", value = "")
  public Long getReportItemCount() {
    return reportItemCount;
  }

  public void setReportItemCount(Long reportItemCount) {
    this.reportItemCount = reportItemCount;
  }

  public CommonPdfData totalItemCount(Long totalItemCount) {
    this.totalItemCount = totalItemCount;
    return this;
  }

   /**
   * Get totalItemCount
   * @return totalItemCount
  **/
  @ApiModelProperty(example = "null", value = "")
  public Long getTotalItemCount() {
    return totalItemCount;
  }

  public void setTotalItemCount(Long totalItemCount) {
    this.totalItemCount = totalItemCount;
  }


  /**
   * Requires the exact same runtime class, so a subclass instance never equals a CommonPdfData
   * even with identical fields.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CommonPdfData commonPdfData = (CommonPdfData) o;
    // Objects.equals treats two nulls as equal, so two freshly built instances with no fields set
    // are equal.
    return Objects.equals(this.userName, commonPdfData.userName) &&
        Objects.equals(this.itemName, commonPdfData.itemName) &&
        Objects.equals(this.itemAddress, commonPdfData.itemAddress) &&
        Objects.equals(this.runningVirts, commonPdfData.runningVirts) &&
        Objects.equals(this.virtsAllowedToRun, commonPdfData.virtsAllowedToRun) &&
        Objects.equals(this.totalVirts, commonPdfData.totalVirts) &&
        Objects.equals(this.generationDate, commonPdfData.generationDate) &&
        Objects.equals(this.reportTitle, commonPdfData.reportTitle) &&
        Objects.equals(this.reportItemCount, commonPdfData.reportItemCount) &&
        Objects.equals(this.totalItemCount, commonPdfData.totalItemCount);
  }

  @Override
  public int hashCode() {
    // Uses the same ten fields as equals, which keeps equal objects hashing alike; adding a field
    // means updating equals, hashCode and toString together.
    return Objects.hash(userName, itemName, itemAddress, runningVirts, virtsAllowedToRun, totalVirts, generationDate, reportTitle, reportItemCount, totalItemCount);
  }


  /**
   * Example output for only userName "bob" set: "class CommonPdfData {", then "    userName: bob",
   * then a "null" line for each other field, then "}".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CommonPdfData {\n");
    
    sb.append("    userName: ").append(toIndentedString(userName)).append("\n");
    sb.append("    itemName: ").append(toIndentedString(itemName)).append("\n");
    sb.append("    itemAddress: ").append(toIndentedString(itemAddress)).append("\n");
    sb.append("    runningVirts: ").append(toIndentedString(runningVirts)).append("\n");
    sb.append("    virtsAllowedToRun: ").append(toIndentedString(virtsAllowedToRun)).append("\n");
    sb.append("    totalVirts: ").append(toIndentedString(totalVirts)).append("\n");
    sb.append("    generationDate: ").append(toIndentedString(generationDate)).append("\n");
    sb.append("    reportTitle: ").append(toIndentedString(reportTitle)).append("\n");
    sb.append("    reportItemCount: ").append(toIndentedString(reportItemCount)).append("\n");
    sb.append("    totalItemCount: ").append(toIndentedString(totalItemCount)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A missing value prints as the text "null" instead of throwing.
    if (o == null) {
      return "null";
    }
    // Example: a value whose toString is "a\nb" becomes "a\n    b", so continuation lines align
    // under the four-space field indent.
    return o.toString().replace("\n", "\n    ");
  }

}
