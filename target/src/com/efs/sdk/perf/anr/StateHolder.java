package com.efs.sdk.perf.anr;

import java.util.HashMap;

/**
 * One is created per AnrPerfTracer; the constructor keeps no state.
 */
final class StateHolder {
    StateHolder() {
        // 创建的映射表未被保存
        new HashMap<>();
    }
}
