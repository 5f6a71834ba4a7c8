package com.prirera.data.resource.dao.developconfig.impl;

public class DevelopConfigDaoImpl {
}
