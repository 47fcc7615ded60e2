package com.drataro.app.data
