package com.evnelio.ai.model.httpResponse
