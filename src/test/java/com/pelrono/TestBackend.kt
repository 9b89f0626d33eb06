package com.pelrono

import com.pelrono.stubs.BackendStub

/** The backend stand-in that AppConfig points at: started once per sandbox, before AppConfig is first read. */
object TestBackend {
    val stub: BackendStub = BackendStub.start(0, 1).also {
        System.setProperty("workstation.backendBaseUrl", it.baseUrl())
    }
}
