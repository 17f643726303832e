package com.obbetra.hisnkids.ui
