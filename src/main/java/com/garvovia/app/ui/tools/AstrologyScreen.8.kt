package com.garvovia.app.ui.tools
