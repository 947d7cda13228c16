// Stand-in for the Tencent COS SDK result base type.
package com.tencent.cos.xml.model;

public class CosXmlResult {
}
