package com.cloud.lts.dataConst

object Const {
    /**
     * The region ids that a UserConfig may name.
     */
    val regions: Set<String> = setOf(
        "cn-north-4",
        "cn-north-1",
        "cn-east-2",
        "cn-east-3",
        "cn-south-1",
        "cn-southwest-2",
        "ap-southeast-1",
        "ap-southeast-2",
        "ap-southeast-3"
    )
}
