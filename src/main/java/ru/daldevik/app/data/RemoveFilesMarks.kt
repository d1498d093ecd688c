package ru.daldevik.app.data
