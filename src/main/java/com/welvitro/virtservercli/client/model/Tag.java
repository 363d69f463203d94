/*
 * A tag holding only a name, set through a fluent setter that returns the same instance.
 */
package com.welvitro.virtservercli.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Tag
 */

public class Tag {
  @SerializedName("name")
  private String name = null;

  public Tag name(String name) {
    this.name = name;
    return this;
  }
}
