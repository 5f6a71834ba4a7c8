/*
 * Pairs one ResAndDataDirectoryDTO with a plat code.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its arguments in declaration order, the directory object first
 * and then the plat code; the no-args one leaves both null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateDirectoryPathDTO {

    private ResAndDataDirectoryDTO resAndDataDirectoryDTO;

    private String platCode;
}
