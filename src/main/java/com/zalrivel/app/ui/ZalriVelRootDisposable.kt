package com.zalrivel.app.ui
