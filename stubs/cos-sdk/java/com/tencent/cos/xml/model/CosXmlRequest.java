// Stand-in for the Tencent COS SDK request handed back with each result.
package com.tencent.cos.xml.model;

public class CosXmlRequest {
}
